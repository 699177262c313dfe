package github.eremiyuh.riftforged.utils;

import github.eremiyuh.riftforged.Riftforged;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * Asks a release feed, off the main thread, for the latest Riftforged release and remembers it when
 * it is newer than the running version.
 * <p>
 * The feed's address is the system property {@code riftforged.update-feed} (unset by default, so
 * no request is made). The feed answers with a JSON release object holding {@code tag_name} and,
 * optionally, {@code html_url}.
 */
public final class UpdateChecker {

    public static final String FEED_PROPERTY = "riftforged.update-feed";

    private static final Pattern TAG = Pattern.compile("\"tag_name\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern URL = Pattern.compile("\"html_url\"\\s*:\\s*\"([^\"]+)\"");

    private static volatile String latestNewerVersion;
    private static volatile String downloadUrl;

    private UpdateChecker() {}

    /** Starts the check on an async task; never throws and never blocks the caller. */
    public static void checkAsync(Riftforged plugin) {
        String feed = System.getProperty(FEED_PROPERTY, "");
        if (feed.isBlank()) return;
        String current = plugin.getDescription().getVersion();
        try {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> check(plugin, feed, current));
        } catch (RuntimeException e) {
            plugin.getLogger().warning("Could not schedule the update check: " + e.getMessage());
        }
    }

    private static void check(Riftforged plugin, String feed, String current) {
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(feed).toURL().openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
            Matcher tag = TAG.matcher(body);
            if (!tag.find()) return;
            String latest = stripPrefix(tag.group(1));
            if (compareVersions(latest, stripPrefix(current)) > 0) {
                Matcher url = URL.matcher(body);
                downloadUrl = url.find() ? url.group(1) : feed;
                latestNewerVersion = latest;
                plugin.getLogger().info("A newer Riftforged release is available: " + latest);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Update check failed: " + e.getMessage());
        }
    }

    /** The latest release when it is newer than the running version, else null. */
    public static String getLatestVersionIfNewer() {
        return latestNewerVersion;
    }

    public static String getDownloadUrl() {
        return downloadUrl;
    }

    private static String stripPrefix(String version) {
        return version.startsWith("v") || version.startsWith("V") ? version.substring(1) : version;
    }

    /** Compares dotted versions part by part, numerically where both parts are numbers. */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("[.-]");
        String[] pb = b.split("[.-]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c = x.matches("\\d+") && y.matches("\\d+")
                    ? Long.compare(Long.parseLong(x), Long.parseLong(y))
                    : x.compareTo(y);
            if (c != 0) return c;
        }
        return 0;
    }
}
