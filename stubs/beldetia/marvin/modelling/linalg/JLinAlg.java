/*
 * Stand-in for the host platform's linear algebra; the eigen decomposition hands on to
 * commons-math.
 */
package beldetia.marvin.modelling.linalg;

import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;

import java.util.BitSet;

public class JLinAlg {

    private JLinAlg() {
    }

    public static double VLength(double[] v) {
        double s = 0;
        for (double x : v) {
            s += x * x;
        }
        return Math.sqrt(s);
    }

    /**
     * The unit vector of v[offset .. offset + n), written to result (or a new array when null).
     * A zero vector stays zero.
     */
    public static double[] VectUnit(int n, double[] v, int offset, double[] result) {
        if (result == null) {
            result = new double[n];
        }
        double s = 0;
        for (int i = 0; i < n; i++) {
            s += v[offset + i] * v[offset + i];
        }
        double len = Math.sqrt(s);
        for (int i = 0; i < n; i++) {
            result[i] = len > 0 ? v[offset + i] / len : 0;
        }
        return result;
    }

    public static double[] mVMultiply(double[][] m, double[] v) {
        double[] r = new double[m.length];
        for (int i = 0; i < m.length; i++) {
            for (int j = 0; j < v.length; j++) {
                r[i] += m[i][j] * v[j];
            }
        }
        return r;
    }

    /**
     * A symmetric matrix of which the lower triangle is set and read. After diagonalize, aREV holds
     * the eigenvectors as rows in ascending order of eigenvalue.
     */
    public static class Matrix {

        private final double[][] a;
        public double[][] aREV;

        /** The flags are the host's storage options; the matrix is held whole here. */
        public Matrix(int rows, int cols, BitSet flags) {
            a = new double[rows][cols];
        }

        public double getElement(int i, int j) {
            return i >= j ? a[i][j] : a[j][i];
        }

        public void setElement(int i, int j, double value) {
            a[i][j] = value;
            a[j][i] = value;
        }

        /** The tolerances are the host's iteration settings; the decomposition here is direct. */
        public void diagonalize(double tolerance, double shift) {
            EigenDecomposition e = new EigenDecomposition(MatrixUtils.createRealMatrix(a));
            double[] values = e.getRealEigenvalues();
            Integer[] order = new Integer[values.length];
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
            java.util.Arrays.sort(order, (x, y) -> Double.compare(values[x], values[y]));
            aREV = new double[values.length][];
            for (int i = 0; i < order.length; i++) {
                aREV[i] = e.getEigenvector(order[i]).toArray();
            }
        }
    }
}
