package beldetia.util;

/**
 * Quicksort of a double array that moves the elements of an int array along with it, so that the
 * ints stay paired with their doubles.
 */
public class DoubleIntQuickSort {

    private final boolean ascending;
    private final double[] values;
    private final int[] ints;

    /**
     * @param mode   1 sorts ascending, any other value descending
     * @param values the doubles to sort, in place
     * @param ints   the ints moved along, in place
     */
    public DoubleIntQuickSort(int mode, double[] values, int[] ints) {
        // Only exactly 1 gives ascending order; 0 or -1 give descending.
        this.ascending = mode == 1;
        this.values = values;
        this.ints = ints;
    }

    public void qsort() {
        // For an empty array hi is -1, so nothing is done.
        qsort(0, values.length - 1);
    }

    private void qsort(int lo, int hi) {
        while (lo < hi) {
            // The unsigned shift keeps the midpoint right even when lo + hi overflows int.
            double pivot = values[(lo + hi) >>> 1];
            int i = lo;
            int j = hi;
            while (i <= j) {
                // The scans stop at elements equal to the pivot, which keeps them within the range
                // without bound checks.
                while (before(values[i], pivot)) {
                    i++;
                }
                while (before(pivot, values[j])) {
                    j--;
                }
                if (i <= j) {
                    // Equal elements are swapped too, which keeps the parts balanced when many
                    // values are equal. The sort is not stable.
                    swap(i++, j--);
                }
            }
            // Recurse into the smaller part, loop on the larger one.
            if (j - lo < hi - i) {
                // This bounds the stack depth to about log2(n) levels.
                qsort(lo, j);
                lo = i;
            } else {
                qsort(i, hi);
                hi = j;
            }
        }
    }

    private boolean before(double a, double b) {
        return ascending ? a < b : a > b;
    }

    /**
     * The same indices are swapped in both arrays; ints must be at least as long as values.
     */
    private void swap(int i, int j) {
        double d = values[i];
        values[i] = values[j];
        values[j] = d;
        int k = ints[i];
        ints[i] = ints[j];
        ints[j] = k;
    }
}
