/*
 * Reads resourcepack.yml, copies the pack zip packaged inside the plugin jar into the data folder,
 * hashes that copy, and decides which URL and hash clients are given. The constructor runs load,
 * extractBundledPack and computeSha1 in that order, so every getter is ready once construction
 * returns. The hash has to come after extraction because it reads the extracted file.
 * isUsingFallback is the one switch behind both getEffectiveUrl and getEffectiveSha1, and
 * publicUrl never changes after load, so the URL and hash handed out always come from the same
 * source.
 */
package github.eremiyuh.riftforged.resourcepack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads resourcepack.yml, extracts the resource pack zip bundled in the jar to
 * resourcepack/pack.zip (so ResourcePackHttpServer can serve it), and computes its
 * SHA-1.
 * <p>
 * When public-url is unset (or still contains the CHANGE_ME placeholder), the
 * fallback download URL and its fixed SHA-1 are advertised instead. Setting a real
 * public-url overrides this and uses the extracted pack's own hash.
 */
public class ResourcePackConfig {

    /**
     * Shipped default for public-url. Any value containing CHANGE_ME, this one included, counts as
     * unset.
     */
    private static final String DEFAULT_PLACEHOLDER_URL = "http://CHANGE_ME:8082/pack.zip";
    private static final String FALLBACK_URL = "https://packs.example/seizon-rp/releases/download/v2/seizon-rp.zip";
    /**
     * Paired with FALLBACK_URL and returned only by getEffectiveSha1 while the fallback is in
     * effect.
     */
    private static final String FALLBACK_SHA1 = "ed5dedcc775eb52541dfaa770613b6be89b2cff4";

    private final JavaPlugin plugin;
    private final File configFile;
    private final File extractedPackFile;

    private YamlConfiguration config;
    private int bindPort;
    private String publicUrl;
    private boolean required;
    private String prompt;
    private String sha1;
    private boolean serveEnabled;

    public ResourcePackConfig(JavaPlugin plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "resourcepack.yml");
        // Extraction target and the file handed to ResourcePackHttpServer. Its parent resourcepack
        // directory is created only when a bundled pack is found.
        this.extractedPackFile = new File(plugin.getDataFolder(), "resourcepack/pack.zip");
        load();
        extractBundledPack();
        sha1 = computeSha1(extractedPackFile);
    }

    private void load() {
        if (!configFile.exists()) {
            // Passing false means an existing file is never overwritten, so edits made on disk
            // survive restarts.
            plugin.saveResource("resourcepack.yml", false);
        }
        config = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaultStream = plugin.getResource("resourcepack.yml");
        if (defaultStream != null) {
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            // Keys missing from the on-disk file fall back to the jar copy. copyDefaults only
            // merges them into the in-memory config, and nothing here writes the result back to
            // disk.
            config.setDefaults(defaults);
            config.options().copyDefaults(true);
        }
        // Each getter also carries a hard-coded default, used when neither the file nor the jar
        // defaults contain the key.
        bindPort = config.getInt("bind-port", 8082);
        publicUrl = config.getString("public-url", DEFAULT_PLACEHOLDER_URL);
        required = config.getBoolean("required", false);
        prompt = config.getString("prompt", "Download the Seizon resource pack for the full experience!");
        serveEnabled = config.getBoolean("serve-enabled", false);

        if (isUsingFallback()) {
            plugin.getLogger().info("resourcepack.yml public-url not set — using the bundled GitHub fallback pack. Set public-url to self-host your own copy instead.");
        }
        if (!serveEnabled) {
            plugin.getLogger().info("resourcepack.yml serve-enabled is false — this plugin will not run its own resource pack HTTP server or send a resource pack on join. The plugin's own pack is still extracted to " + extractedPackFile.getPath() + " if you want to fold it into your own combined pack.");
        }
    }

    private boolean isUsingFallback() {
        return publicUrl == null || publicUrl.isEmpty() || publicUrl.contains("CHANGE_ME");
    }

    private void extractBundledPack() {
        try (InputStream in = plugin.getResource("resourcepack/pack.zip")) {
            if (in == null) {
                plugin.getLogger().warning("No resource pack embedded in the jar (resourcepack/pack.zip) — resource pack serving is disabled.");
                return;
            }
            extractedPackFile.getParentFile().mkdirs();
            // REPLACE_EXISTING overwrites the previous copy on every startup. If the resource is
            // missing or the copy fails, the method only logs, and whatever file was already on
            // disk is what gets hashed.
            Files.copy(in, extractedPackFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to extract embedded resource pack: " + e.getMessage());
        }
    }

    private String computeSha1(File file) {
        if (!file.exists()) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            // Reads the whole zip into memory at once and digests it in a single call.
            byte[] bytes = digest.digest(Files.readAllBytes(file.toPath()));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Each byte becomes two lowercase hex digits, so the 20-byte SHA-1 becomes a
                // 40-character string. %02x keeps leading zeros: byte 0x0a gives "0a", not "a".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            plugin.getLogger().warning("Failed to hash resource pack: " + e.getMessage());
            // This null, or the one returned for a missing file, becomes getSha1, and also
            // getEffectiveSha1 whenever the fallback is not in use.
            return null;
        }
    }

    public int getBindPort() {
        return bindPort;
    }

    public String getPublicUrl() {
        return publicUrl;
    }

    public boolean isRequired() {
        return required;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getSha1() {
        return sha1;
    }

    /**
     * The URL clients are actually sent. getPublicUrl, by contrast, returns the raw configured
     * value even when it is still the placeholder.
     */
    public String getEffectiveUrl() {
        return isUsingFallback() ? FALLBACK_URL : publicUrl;
    }

    public String getEffectiveSha1() {
        return isUsingFallback() ? FALLBACK_SHA1 : sha1;
    }

    public File getExtractedPackFile() {
        return extractedPackFile;
    }

    public boolean isServeEnabled() {
        return serveEnabled;
    }
}
