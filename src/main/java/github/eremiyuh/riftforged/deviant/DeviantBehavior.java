/*
 * Lists the four deviant behaviours, each with the label shown to players. random() picks one
 * uniformly through ThreadLocalRandom, so each value has a one-in-four chance.
 */
package github.eremiyuh.riftforged.deviant;

import java.util.concurrent.ThreadLocalRandom;

public enum DeviantBehavior {
    RELENTLESS("Relentless"),
    GUARDIAN("Guardian"),
    LONE_WOLF("Lone Wolf"),
    OPPORTUNIST("Opportunist");

    private final String displayName;

    DeviantBehavior(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static DeviantBehavior random() {
        DeviantBehavior[] values = values();
        return values[ThreadLocalRandom.current().nextInt(values.length)];
    }
}
