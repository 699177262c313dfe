/*
 * Pins GearLevelSystem.rollGearLevel to fixed random values, checking both ends of the range and
 * the midpoint.
 */
package github.eremiyuh.riftforged.items;

import static org.junit.jupiter.api.Assertions.assertEquals;

import github.eremiyuh.riftforged.playerrpg.GearLevelSystem;
import java.util.Random;
import org.junit.jupiter.api.Test;

/** GearLevelSystem.rollGearLevel: a level in [1, maxLevel], skewed toward low levels. */
class GearLevelRollTest {

    /** A Random whose every nextDouble() is {@code value}. */
    private static Random rolling(double value) {
        // Only nextDouble is overridden, so the roll sees the same value on every draw.
        return new Random() {
            @Override
            public double nextDouble() {
                return value;
            }
        };
    }

    @Test
    void theRollSpansOneToTheMaxLevel() {
        assertEquals(1, GearLevelSystem.rollGearLevel(100, rolling(0.0)));
        // Math.nextDown(1.0) is the largest double below 1.0, the highest value nextDouble can
        // return.
        assertEquals(100, GearLevelSystem.rollGearLevel(100, rolling(Math.nextDown(1.0))), "the top roll reaches maxLevel");
        assertEquals(26, GearLevelSystem.rollGearLevel(100, rolling(0.5)), "squared: 1 + floor(0.25 * 100)");
        // With maxLevel 1 even the top roll gives level 1.
        assertEquals(1, GearLevelSystem.rollGearLevel(1, rolling(Math.nextDown(1.0))));
    }
}
