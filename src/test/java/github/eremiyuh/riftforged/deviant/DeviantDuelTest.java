/*
 * Tests duels between two players' deviants. Steve and Alex each hold a zombie deviant skull
 * rewritten with the MARKSMAN preset and a diamond sword rolled for melee damage. A duel runs from
 * /deviantduel to /deviantduelaccept, and DeviantDuelEntityListener then recognises the two
 * spawned copies by UUID; duelCopies finds them by scanning the world. The tests cover a full
 * fight traced hit by hit, checks on self, offline, range and the held skull, removal of copies
 * when the feature is switched off, ordinary arrow hits, and a repeated request outliving the
 * first one's expiry.
 */
package github.eremiyuh.riftforged.deviant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.eremiyuh.riftforged.playerrpg.RollableStat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.standin.EntityState;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.Test;

/** /deviantduel and /deviantduelaccept: two duel copies fight until one dies. */
class DeviantDuelTest extends DeviantTestBase {

    private Player steve;
    private Player alex;

    /** Steve and Alex, 10 blocks apart, each holding a zombie deviant with a sword of 6 melee damage. */
    private void twoDuellists() {
        steve = join("Steve");
        alex = join("Alex");
        // Ten blocks apart keeps the pair within the 50-block horizontal range checked on accept.
        alex.teleport(alex.getLocation().add(10, 0, 0));
        for (Player player : List.of(steve, alex)) {
            buy(player, DeviantType.ZOMBIE);
            Deviant deviant = DeviantSkullItem.read(held(player));
            deviant.setPreset(DeviantPreset.MARKSMAN);
            deviant.setWeapon(gear(Material.DIAMOND_SWORD, RollableStat.MELEE_DAMAGE));
            // The changed deviant must be written back into the held skull; the read copy alone
            // changes nothing on the item.
            player.getInventory().setItemInMainHand(DeviantSkullItem.write(held(player), deviant));
        }
    }

    private List<LivingEntity> duelCopies() {
        // Every entity in Steve's world is checked against the listener's duel UUIDs, so copies in
        // another world would not be found.
        List<LivingEntity> copies = new ArrayList<>();
        for (Entity entity : steve.getWorld().getEntities()) {
            if (entity instanceof LivingEntity living && DeviantDuelEntityListener.isDuelEntity(living.getUniqueId())) copies.add(living);
        }
        return copies;
    }

    @Test
    void theTwoDuelCopiesFightUntilOneDiesAndTheResultIsAnnounced() {
        twoDuellists();
        String steves = DeviantSkullItem.read(held(steve)).getName();
        String alexs = DeviantSkullItem.read(held(alex)).getName();
        // Completion offers other online players only, not the sender.
        assertEquals(List.of("Alex"), server.tabComplete(steve, "/deviantduel "));

        command(steve, "/deviantduel Alex");
        assertTrue(messages(steve).contains("§aDuel request sent to §eAlex§a! Waiting for them to accept."));
        // Alex's request notice names Steve's deviant.
        assertTrue(messages(alex).contains("§f  » §b" + steves));
        command(alex, "/deviantduelaccept Steve");
        assertTrue(messages(steve).contains("§6⚔ Duel started! §e" + steves + " §6vs §e" + alexs));

        List<LivingEntity> copies = duelCopies();
        assertEquals(2, copies.size());
        LivingEntity a = copies.get(0), b = copies.get(1);
        assertTrue(a.getCustomName().contains("§c[DUEL] §e"));
        // Even the owner of a copy is refused when attacking it.
        assertFalse(server.attack(steve, a), "no one else may touch a duel copy");
        // Twenty ticks give the duel task time to set each copy's target.
        tick(20);
        assertEquals(b, ((Mob) a).getTarget(), "the duel task locks them onto each other");

        int hits = 0;
        // a and b swap after each hit, and the 20-hit limit stops the loop if no one dies.
        while (a.isValid() && b.isValid() && hits < 20) {
            double before = b.getHealth();
            assertTrue(server.attack(a, b));
            // The killing blow is not checked here, since the dead copy is no longer valid.
            if (b.isValid()) assertEquals(6.0, before - b.getHealth(), 1e-9, "6 melee damage a hit");
            LivingEntity swap = a; a = b; b = swap;
            hits++;
        }
        // At 6 per hit, 20 health needs 4 hits (18 after three). The first striker lands hits 1,
        // 3, 5 and 7, and the other only 2, 4 and 6, so the fight ends on hit 7.
        assertEquals(7, hits, "20 health: the first to strike lands its fourth hit first");
        String won = "§a✔ Your deviant won the duel!";
        String lost = "§c✘ Your deviant lost the duel.";
        // Exactly one of the two players gets the win message, and exactly one gets the loss.
        assertTrue(messages(steve).contains(won) != messages(alex).contains(won));
        assertTrue(messages(steve).contains(lost) != messages(alex).contains(lost));
        assertEquals(List.of(), duelCopies(), "both copies are gone");
        // After 40 more ticks, a new request is sent normally, so neither player is still counted
        // as duelling.
        tick(40);
        command(steve, "/deviantduel Alex");
        assertTrue(messages(steve).get(messages(steve).size() - 1).startsWith("§aDuel request sent"), "no longer in a duel");
    }

    @Test
    void requestsAreCheckedForSelfRangeAndTheHeldSkull() {
        twoDuellists();
        command(steve, "/deviantduel Steve");
        command(steve, "/deviantduel Nobody");
        command(alex, "/deviantduelaccept Steve");
        // The last two of Steve's messages are the self refusal and the offline refusal, in that
        // order.
        assertEquals(List.of("§cYou cannot duel yourself.", "§cPlayer §eNobody §cis not online."),
                messages(steve).subList(messages(steve).size() - 2, messages(steve).size()));
        // The accept fails because the refused requests created nothing pending.
        assertTrue(messages(alex).contains("§cYou have no pending duel requests."));

        command(steve, "/deviantduel Alex");
        // A 60-block move puts Alex 70 blocks away, so the accept fails the range check and both
        // players are told.
        alex.teleport(alex.getLocation().add(60, 0, 0));
        command(alex, "/deviantduelaccept Steve");
        assertTrue(messages(alex).contains("§cYou must be within §e50 blocks §c(horizontal) and §e5 blocks §c(vertical) of the challenger."));
        assertTrue(messages(steve).contains("§cDuel cancelled: Alex is too far away."));

        // Alex comes back to 10 blocks, so the next refusal can only be caused by the skull.
        alex.teleport(alex.getLocation().add(-60, 0, 0));
        command(steve, "/deviantduel Alex");
        // The skull stays in the inventory but leaves the main hand, and the accept then cancels
        // the duel.
        steve.getInventory().setItem(5, held(steve));          // the skull leaves Steve's hand
        steve.getInventory().setItemInMainHand(null);
        command(alex, "/deviantduelaccept Steve");
        assertTrue(messages(steve).contains("§cDuel cancelled: you are no longer holding the deviant skull you challenged with."));
        command(steve, "/deviantduel Alex");
        // With an empty main hand, a new request is refused before it is sent.
        assertTrue(messages(steve).contains("§cHold a deviant skull in your main hand first."));
        // None of the refused or cancelled requests spawned a copy.
        assertEquals(List.of(), duelCopies());
    }

    @Test
    void duelCopiesAreRemovedWhenTheFeatureIsTurnedOff() {
        twoDuellists();
        command(steve, "/deviantduel Alex");
        command(alex, "/deviantduelaccept Steve");
        List<LivingEntity> copies = duelCopies();
        assertEquals(2, copies.size());

        // Steve is made an op directly, so /featuretoggle accepts him.
        state(steve).setOp(true);
        command(steve, "/featuretoggle");
        state(steve).answerDialog("Save", Map.of("deviant", false));
        // Switching the feature off removes both running duel copies.
        for (LivingEntity copy : copies) assertFalse(copy.isValid(), "a duel copy survived the unregister");
    }

    @Test
    void anArrowHittingOutsideADuelIsNotRemoved() {
        steve = join("Steve");
        LivingEntity skeleton = (LivingEntity) server.spawn(EntityType.SKELETON, 5.5, 65, 0.5);
        Arrow arrow = steve.getWorld().spawn(steve.getLocation().add(1, 1, 0), Arrow.class);
        // The arrow is shot by a plain skeleton, outside any duel.
        arrow.setShooter(skeleton);
        double before = steve.getHealth();
        // hurt returns true once the arrow's 3 damage is applied.
        assertTrue(StandInServer.<EntityState>state(steve).hurt(arrow, 3, DamageCause.PROJECTILE));
        assertTrue(steve.getHealth() < before);
        assertTrue(arrow.isValid(), "only a duel hit despawns its projectile");
        assertNotNull(arrow.getShooter());
    }

    @Test
    void aRequestSentAgainIsNotExpiredByTheFirstOnesTimer() {
        twoDuellists();
        command(steve, "/deviantduel Alex");
        // At 20 ticks a second, the repeat request is sent 30 seconds after the first.
        tick(20 * 30);
        command(steve, "/deviantduel Alex");
        tick(20 * 30);                                         // the first request's 60 s are up
        // Alex must not get the first request's expiry message, and the accept that follows still
        // starts a duel with two copies.
        assertFalse(messages(alex).contains("§cDuel request from Steve expired."));
        command(alex, "/deviantduelaccept Steve");
        assertEquals(2, duelCopies().size(), String.valueOf(messages(alex)));
    }
}
