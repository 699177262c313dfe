package github.eremiyuh.riftforged.deviant;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serial;
import java.io.Serializable;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * One deviant's whole state: identity, personality, the five gear slots, the stat points
 * snapshotted from its owner's preset at summon, and the gear stats that DeviantStatCalculator
 * derives. DeviantItemSerializer writes and reads it whole into the skull item.
 */
public class Deviant implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    private final UUID id;
    private String name;
    private final DeviantType type;
    /** The live entity while summoned, otherwise null; kept in the saved data for the skull lore. */
    private UUID entityUUID;
    private DeviantBehavior behavior;
    private DeviantPreset preset;

    /**
     * Gear is transient: the read filter admits no server-internal types, and an ItemStack written
     * by the object stream carries them on the server. writeObject stores each slot as the
     * stack's own byte form instead, which reads back as a plain byte array.
     */
    private transient ItemStack helmet;
    private transient ItemStack chestplate;
    private transient ItemStack leggings;
    private transient ItemStack boots;
    private transient ItemStack weapon;

    // Allocated stat points, snapshotted from the owner's preset on each summon.
    private int vStr;
    private int vAgi;
    private int vDex;
    private int vVit;
    private int vInt;
    private int vLuk;

    // Gear-derived stats, rebuilt by DeviantStatCalculator.updateStats.
    private double meleeDmg;
    private double longDmg;
    private double splashDmg;
    private double ls;
    private double crit;
    private double critPostBonus;
    private double critDmg;
    private double critResist;
    private double flee;
    private double hit;
    private double bonusAttackSpeed;
    private double equipBonusHealth;
    private double equipDamageReduction;

    public Deviant(UUID id, String name, DeviantType type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public UUID getId() { return id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public DeviantType getType() { return type; }

    public UUID getEntityUUID() { return entityUUID; }
    public void setEntityUUID(UUID entityUUID) { this.entityUUID = entityUUID; }

    public DeviantBehavior getBehavior() { return behavior; }
    public void setBehavior(DeviantBehavior behavior) { this.behavior = behavior; }

    public DeviantPreset getPreset() { return preset; }
    public void setPreset(DeviantPreset preset) { this.preset = preset; }

    // The getters hand out the stored stacks themselves, so changes made to them stay on the deviant.
    public ItemStack getHelmet() { return helmet; }
    public void setHelmet(ItemStack helmet) { this.helmet = helmet; }

    public ItemStack getChestplate() { return chestplate; }
    public void setChestplate(ItemStack chestplate) { this.chestplate = chestplate; }

    public ItemStack getLeggings() { return leggings; }
    public void setLeggings(ItemStack leggings) { this.leggings = leggings; }

    public ItemStack getBoots() { return boots; }
    public void setBoots(ItemStack boots) { this.boots = boots; }

    public ItemStack getWeapon() { return weapon; }
    public void setWeapon(ItemStack weapon) { this.weapon = weapon; }

    public int getVStr() { return vStr; }
    public void setVStr(int vStr) { this.vStr = vStr; }

    public int getVAgi() { return vAgi; }
    public void setVAgi(int vAgi) { this.vAgi = vAgi; }

    public int getVDex() { return vDex; }
    public void setVDex(int vDex) { this.vDex = vDex; }

    public int getVVit() { return vVit; }
    public void setVVit(int vVit) { this.vVit = vVit; }

    public int getVInt() { return vInt; }
    public void setVInt(int vInt) { this.vInt = vInt; }

    public int getVLuk() { return vLuk; }
    public void setVLuk(int vLuk) { this.vLuk = vLuk; }

    public double getMeleeDmg() { return meleeDmg; }
    public void setMeleeDmg(double meleeDmg) { this.meleeDmg = meleeDmg; }

    public double getLongDmg() { return longDmg; }
    public void setLongDmg(double longDmg) { this.longDmg = longDmg; }

    public double getSplashDmg() { return splashDmg; }
    public void setSplashDmg(double splashDmg) { this.splashDmg = splashDmg; }

    public double getLs() { return ls; }
    public void setLs(double ls) { this.ls = ls; }

    public double getCrit() { return crit; }
    public void setCrit(double crit) { this.crit = crit; }

    public double getCritPostBonus() { return critPostBonus; }
    public void setCritPostBonus(double critPostBonus) { this.critPostBonus = critPostBonus; }

    public double getCritDmg() { return critDmg; }
    public void setCritDmg(double critDmg) { this.critDmg = critDmg; }

    public double getCritResist() { return critResist; }
    public void setCritResist(double critResist) { this.critResist = critResist; }

    public double getFlee() { return flee; }
    public void setFlee(double flee) { this.flee = flee; }

    public double getHit() { return hit; }
    public void setHit(double hit) { this.hit = hit; }

    public double getBonusAttackSpeed() { return bonusAttackSpeed; }
    public void setBonusAttackSpeed(double bonusAttackSpeed) { this.bonusAttackSpeed = bonusAttackSpeed; }

    public double getEquipBonusHealth() { return equipBonusHealth; }
    public void setEquipBonusHealth(double equipBonusHealth) { this.equipBonusHealth = equipBonusHealth; }

    public double getEquipDamageReduction() { return equipDamageReduction; }
    public void setEquipDamageReduction(double equipDamageReduction) { this.equipDamageReduction = equipDamageReduction; }

    /**
     * Zeroes the gear-derived stats before they are rebuilt. The allocated points are left alone:
     * updateStats runs on every skull write, including the one right after a summon, and the
     * points only change when the next summon snapshots the owner's preset again.
     */
    public void resetTemporaryStats() {
        meleeDmg = 0;
        longDmg = 0;
        splashDmg = 0;
        ls = 0;
        crit = 0;
        critPostBonus = 0;
        critDmg = 0;
        critResist = 0;
        flee = 0;
        hit = 0;
        bonusAttackSpeed = 0;
        equipBonusHealth = 0;
        equipDamageReduction = 0;
    }

    // ── Serialization of the gear slots ──────────────────────────────────────

    @Serial
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Always five entries in slot order; an empty slot is written as null.
        for (ItemStack item : new ItemStack[]{helmet, chestplate, leggings, boots, weapon}) {
            out.writeObject(item == null || item.getType().isAir() ? null : item.serializeAsBytes());
        }
    }

    @Serial
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        helmet = readItem(in);
        chestplate = readItem(in);
        leggings = readItem(in);
        boots = readItem(in);
        weapon = readItem(in);
    }

    private static ItemStack readItem(ObjectInputStream in) throws IOException, ClassNotFoundException {
        Object data = in.readObject();
        return data instanceof byte[] bytes ? ItemStack.deserializeBytes(bytes) : null;
    }
}
