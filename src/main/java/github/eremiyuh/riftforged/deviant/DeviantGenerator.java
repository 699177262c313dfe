/*
 * Builds a deviant with a random UUID, a name of its type plus a number from 1000 to 9999, random
 * behavior and preset, and stats computed before returning.
 */
package github.eremiyuh.riftforged.deviant;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public class DeviantGenerator {

    public static Deviant generateRandomDeviant(DeviantType type) {
        UUID id = UUID.randomUUID();
        String name = type.name() + "_" + ThreadLocalRandom.current().nextInt(1000, 10000);

        Deviant d = new Deviant(id, name, type);
        d.setBehavior(DeviantBehavior.random());
        d.setPreset(DeviantPreset.random());
        DeviantStatCalculator.updateStats(d);

        return d;
    }
}
