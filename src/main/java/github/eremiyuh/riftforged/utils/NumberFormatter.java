package github.eremiyuh.riftforged.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class NumberFormatter {

    /**
     * Below 1000: grouping separators with at most 2 decimals, e.g. 999.456 gives "999.46".
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#,##0.##");
    private static final DecimalFormat DECIMAL_FORMAT_COMPACT = new DecimalFormat("#.##");

    private static final String[] SUFFIXES = {
        "",               // Hundreds and below
        "k",              // Thousands (1,000)
        "m",              // Millions (1,000,000)
        "b",              // Billions (1,000,000,000)
        "t",              // Trillions (1e12)
        "q",              // Quadrillions (1e15)
        "Q",              // Quintillions (1e18)
        "s",              // Sextillions (1e21)
        "S",              // Septillions (1e24)
        "o",              // Octillions (1e27)
        "n",              // Nonillions (1e30)
        "d"               // Decillions (1e33)
    };

    /**
     * Formats a decimal number with suffixes (e.g., 77.87m for 77,870,000)
     *
     * @param value The numeric value to format
     * @return Formatted string with appropriate suffix
     */
    public static String format(double value) {
        // Handle negative values
        if (value < 0) {
            // Formats the magnitude and prefixes the sign, e.g. -1500 gives "-1.5k".
            return "-" + format(-value);
        }

        // Less than 1000 once rounded - use normal formatting
        if (value < 1000 && !roundsToThousand(value)) {
            return DECIMAL_FORMAT.format(value);
        }

        // Determine the appropriate suffix
        int suffixIndex = 0;
        double divisor = 1.0;

        for (int i = 1; i < SUFFIXES.length; i++) {
            // Finds the band [1000^i, 1000^(i+1)), e.g. 77,870,000 falls in i=2, giving 77.87m.
            if (value >= Math.pow(1000, i) && value < Math.pow(1000, i + 1)) {
                suffixIndex = i;
                divisor = Math.pow(1000, i);
                break;
            }
        }

        // If still not found, use the highest suffix
        if (suffixIndex == 0 && value >= 1000) {
            // Values at or above 1e36 match no band; they use "d" and can show large leading
            // digits.
            suffixIndex = SUFFIXES.length - 1;
            divisor = Math.pow(1000, SUFFIXES.length - 1);
        }

        // Calculate the value to display
        double formattedValue = value / divisor;
        // A value that rounds to 1000 at two decimals is shown as 1 with the next suffix.
        if (suffixIndex < SUFFIXES.length - 1 && Double.isFinite(formattedValue)
                && roundsToThousand(formattedValue)) {
            suffixIndex++;
            divisor = Math.pow(1000, suffixIndex);
            formattedValue = value / divisor;
        }

        // Format to display up to 2 decimal places
        String formatted;
        // All three branches format the same way, at most two decimals with no grouping.
        if (formattedValue >= 100) {
            formatted = DECIMAL_FORMAT_COMPACT.format(formattedValue);
        } else if (formattedValue >= 10) {
            formatted = DECIMAL_FORMAT_COMPACT.format(formattedValue);
        } else {
            formatted = DECIMAL_FORMAT_COMPACT.format(formattedValue);
        }

        return formatted + SUFFIXES[suffixIndex];
    }

    /** Whether the value reaches 1000 once rounded half-even to two decimals, as the formats round. */
    private static boolean roundsToThousand(double value) {
        return new BigDecimal(value).setScale(2, RoundingMode.HALF_EVEN).compareTo(BigDecimal.valueOf(1000)) >= 0;
    }

}
