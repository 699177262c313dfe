/*
 * Holds one player's name and six allocated stat-point counters, which start at zero; the setters
 * store any int without clamping, and resetVanillaAttributes zeroes all six at once.
 */
package github.eremiyuh.riftforged.playerrpg;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class UserProfile {

    /**
     * A fresh random UUID per instance, unrelated to the player's own UUID, so two profiles for
     * the same name get different ids.
     */
    private UUID playerID = UUID.randomUUID();
    private String playerName;
    private int vStr;
    private int vAgi;
    private int vDex;
    private int vVit;
    private int vInt;
    private int vLuk;

    public UserProfile(String playerName) {
        this.playerName = playerName;
    }

    public UUID getPlayerID() {
        return playerID;
    }

    public String getPlayerName() {
        return playerName;
    }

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

    /**
     * VanillaAttributeSystem.unspent subtracts this sum from the level point pool and floors the
     * result at zero.
     */
    public int getTotalVanillaAllocatedPoints() {
        return vStr + vAgi + vDex + vVit + vInt + vLuk;
    }

    public void resetVanillaAttributes() {
        this.vStr = 0;
        this.vAgi = 0;
        this.vDex = 0;
        this.vVit = 0;
        this.vInt = 0;
        this.vLuk = 0;
    }

    /**
     * Resolves through Bukkit's name lookup on each call, so it yields null while no matching
     * player is online.
     */
    public Player getPlayer() {
        return Bukkit.getPlayer(playerName);
    }
}
