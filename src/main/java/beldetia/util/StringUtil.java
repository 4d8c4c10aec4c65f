package beldetia.util;

import java.util.StringTokenizer;

/**
 * String helpers.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * Parses a comma separated list of integers, e.g. "1,3" gives {1, 3}.
     *
     * @param s the list
     * @return the integers in list order
     * @throws NumberFormatException if an item is not an integer
     */
    public static int[] parseInts(String s) {
        // Consecutive commas give no empty item, so "1,,3" gives {1, 3} and "" gives an empty
        // array.
        StringTokenizer st = new StringTokenizer(s, ",");
        int[] values = new int[st.countTokens()];
        for (int i = 0; i < values.length; i++) {
            // The trim allows spaces around items, e.g. "1, 3".
            values[i] = Integer.parseInt(st.nextToken().trim());
        }
        return values;
    }
}
