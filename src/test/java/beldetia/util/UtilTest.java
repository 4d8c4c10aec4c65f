/*
 * Checks two helpers: DoubleIntQuickSort, which sorts a double array and moves a parallel int
 * array in step with it, and StringUtil.parseInts, which reads a comma list.
 */
package beldetia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void quickSortOrdersTheDoublesAndCarriesTheIntsAlong() {
        double[] original = {3.5, -1, 2, 3.5, 0, 7, -4, 1, 1};
        double[] values = original.clone();
        // ints starts as the identity, so after sorting ints[i] is the original position of
        // values[i]. Because the duplicates 3.5 and 1 may land in either order, the loop checks
        // through original rather than expecting fixed positions.
        int[] ints = {0, 1, 2, 3, 4, 5, 6, 7, 8};
        new DoubleIntQuickSort(1, values, ints).qsort();
        assertArrayEquals(new double[] {-4, -1, 0, 1, 1, 2, 3.5, 3.5, 7}, values);
        for (int i = 0; i < values.length; i++) {
            assertEquals(original[ints[i]], values[i]);
        }
    }

    @Test
    void parseIntsReadsACommaListAndRefusesABadNumber() {
        assertArrayEquals(new int[] {1, 3}, StringUtil.parseInts("1,3"));
        // "x" is not a number, so the whole parse throws.
        assertThrows(NumberFormatException.class, () -> StringUtil.parseInts("1,x"));
    }
}
