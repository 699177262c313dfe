/*
 * Converts a Deviant to and from a Base64 string of Bukkit object-stream bytes, logging a warning
 * and returning null on any failure. Reading runs through a class filter, and stats are recomputed
 * on every deserialized deviant.
 */
package github.eremiyuh.riftforged.deviant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.util.logging.Logger;

import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.yaml.snakeyaml.external.biz.base64Coder.Base64Coder;

public class DeviantItemSerializer {

    /**
     * Allows this plugin's packages, the java.lang, java.util and java.time classes and Bukkit
     * classes; the final !* rejects every other class during readObject.
     */
    private static final ObjectInputFilter DEVIANT_FILTER = ObjectInputFilter.Config.createFilter(
            "github.eremiyuh.riftforged.**;java.lang.*;java.util.*;java.time.*;org.bukkit.**;!*");

    public static String serialize(Deviant deviant) {
        if (deviant == null) return null;
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
             BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(outputStream)) {
            dataOutput.writeObject(deviant);
            // encodeLines splits the Base64 text into lines, and deserialize reverses it with
            // decodeLines.
            return Base64Coder.encodeLines(outputStream.toByteArray());
        } catch (Exception e) {
            Logger.getLogger("Minecraft").warning("[Deviant] Failed to serialize deviant " + deviant.getId() + ": " + e);
            return null;
        }
    }

    public static Deviant deserialize(String data) {
        if (data == null || data.isEmpty()) return null;
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64Coder.decodeLines(data));
             BukkitObjectInputStream dataInput = new BukkitObjectInputStream(inputStream)) {
            // The filter is set before readObject so it applies to every object in the stream,
            // nested ones included.
            dataInput.setObjectInputFilter(DEVIANT_FILTER);
            Deviant deviant = (Deviant) dataInput.readObject();
            // Stats are recomputed after reading, so callers never get a deviant with only its
            // stored stat values.
            DeviantStatCalculator.updateStats(deviant);
            return deviant;
        } catch (Exception e) {
            Logger.getLogger("Minecraft").warning("[Deviant] Failed to deserialize deviant data: " + e);
            return null;
        }
    }
}
