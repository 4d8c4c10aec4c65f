package beldetia.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void quickSortOrdersTheDoublesAndCarriesTheIntsAlong() {
        double[] values = {3.5, -1, 2, 3.5, 0, 7, -4};
        int[] ints = {0, 1, 2, 3, 4, 5, 6};
        new DoubleIntQuickSort(1, values, ints).qsort();
        assertArrayEquals(new double[] {-4, -1, 0, 2, 3.5, 3.5, 7}, values);
        assertArrayEquals(new int[] {6, 1, 4, 2}, java.util.Arrays.copyOf(ints, 4));
        assertArrayEquals(new int[] {5}, new int[] {ints[6]});
    }

    @Test
    void parseIntsReadsACommaListAndRefusesABadNumber() {
        assertArrayEquals(new int[] {1, 3}, StringUtil.parseInts("1,3"));
        assertThrows(NumberFormatException.class, () -> StringUtil.parseInts("1,x"));
    }
}
