package github.eremiyuh.riftforged.utils;

import github.eremiyuh.riftforged.deviant.DeviantEntityListener;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class TeamUtils {

    private TeamUtils() {}

    /**
     * Returns true if both players are on the same scoreboard team
     * and that team has friendly fire disabled.
     */
    public static boolean blocksFriendlyFire(Player a, Player b) {
        // A player is never counted as blocking friendly fire against themselves.
        if (a == null || b == null || a.equals(b)) return false;
        Scoreboard board = Bukkit.getScoreboardManager().getMainScoreboard();
        // Only the main scoreboard is checked; team entries are looked up by player name.
        Team teamA = board.getEntryTeam(a.getName());
        if (teamA == null || !teamA.equals(board.getEntryTeam(b.getName()))) return false;
        return !teamA.allowFriendlyFire();
    }

    /**
     * Player directly, or a deviant entity's online owner. Null for anything else.
     */
    public static Player resolveResponsiblePlayer(LivingEntity entity) {
        if (entity instanceof Player p) return p;
        if (DeviantEntityListener.isDeviantEntityStatic(entity)) {
            // Can return null when the owner is offline.
            return DeviantEntityListener.resolveOwnerOnline(entity);
        }
        return null;
    }

    /**
     * True when both entities belong to the same player (a player and their own
     * deviant minion are allies) or to two players on the same friendly-fire-off
     * team.
     */
    public static boolean areAllies(LivingEntity a, LivingEntity b) {
        Player pa = resolveResponsiblePlayer(a);
        Player pb = resolveResponsiblePlayer(b);
        if (pa == null || pb == null) return false;
        // The same responsible player counts as allies, e.g. a player and their own minion,
        // without any team check.
        if (pa.equals(pb)) return true;
        return blocksFriendlyFire(pa, pb);
    }
}
