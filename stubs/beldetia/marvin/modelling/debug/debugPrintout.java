/*
 * Stand-in for the host platform's number formatting of debug output.
 */
package beldetia.marvin.modelling.debug;

import java.util.Locale;

public class debugPrintout {

    private debugPrintout() {
    }

    /** The value with the given decimals, right-aligned in width characters. */
    public static String formatNumber(int width, int decimals, double value) {
        return String.format(Locale.US, "%" + width + "." + decimals + "f", value);
    }
}
