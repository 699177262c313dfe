/*
 * Sends every connecting player a resource pack request during Paper's configuration phase. The
 * request is built from ResourcePackConfig's effective URL and hash, its prompt text and its
 * required flag. The values are read fresh on each event rather than cached in the listener, and
 * the request goes to the connection's audience before the player is placed in a world.
 */
package github.eremiyuh.riftforged.resourcepack;

import io.papermc.paper.event.connection.configuration.AsyncPlayerConnectionConfigureEvent;

import java.net.URI;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.resource.ResourcePackInfo;
import net.kyori.adventure.resource.ResourcePackRequest;
import net.kyori.adventure.text.Component;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Prompts every joining player to download the resource pack during Paper's
 * connection configuration phase (AsyncPlayerConnectionConfigureEvent), reached via
 * connection.getAudience().
 */
public class ResourcePackListener implements Listener {

    private final ResourcePackConfig resourcePackConfig;

    public ResourcePackListener(ResourcePackConfig resourcePackConfig) {
        this.resourcePackConfig = resourcePackConfig;
    }

    @EventHandler
    public void onPlayerConfigure(AsyncPlayerConnectionConfigureEvent event) {
        Audience audience = event.getConnection().getAudience();
        // URI.create throws IllegalArgumentException if the effective URL is not a valid URI. The
        // hash comes from the same fallback decision as the URL, so the two always match.
        ResourcePackInfo packInfo = ResourcePackInfo.resourcePackInfo()
            .uri(URI.create(resourcePackConfig.getEffectiveUrl()))
            .hash(resourcePackConfig.getEffectiveSha1())
            .build();
        // Whether refusing the pack is allowed depends on the config's required flag, which
        // defaults to false.
        ResourcePackRequest request = ResourcePackRequest.resourcePackRequest()
            .packs(packInfo)
            .prompt(Component.text(resourcePackConfig.getPrompt()))
            .required(resourcePackConfig.isRequired())
            .build();
        audience.sendResourcePacks(request);
    }
}
