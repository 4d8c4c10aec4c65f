/*
 * Stand-in for the host platform's vector helpers on double arrays of 3D coordinates.
 */
package beldetia.marvin.modelling.struc;

import beldetia.struc.Molecule;

public class MolGeom {

    private MolGeom() {
    }

    public static void arrayCopy(double[] src, double[] dst) {
        System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
    }

    public static double[] arrayCopy(double[] src) {
        return src.clone();
    }

    public static double getLength(double[] v) {
        return Math.sqrt(dot3D(v, v));
    }

    public static double dot3D(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /** Scales v to unit length in place; a zero vector stays zero. */
    public static void normalize(double[] v) {
        double len = getLength(v);
        if (len > 0) {
            mul(v, 1 / len);
        }
    }

    public static void mul(double[] v, double factor) {
        for (int i = 0; i < 3; i++) {
            v[i] *= factor;
        }
    }

    /** result = a + b */
    public static void plusVec(double[] a, double[] b, double[] result) {
        for (int i = 0; i < 3; i++) {
            result[i] = a[i] + b[i];
        }
    }

    /** result = a - b */
    public static void minusVec(double[] a, double[] b, double[] result) {
        for (int i = 0; i < 3; i++) {
            result[i] = a[i] - b[i];
        }
    }

    public static double[][] getCoordniates(Molecule mol) {
        return ConformerEquivalenceUtils.getMolCoordinates(mol);
    }

    public static double[] getCenter(double[][] points) {
        double[] c = new double[3];
        for (double[] p : points) {
            plusVec(c, p, c);
        }
        mul(c, 1.0 / points.length);
        return c;
    }

    /**
     * Projects the point onto the plane through the origin whose normal is (nx, ny, nz); the
     * normal need not be of unit length.
     */
    public static void parallelToPlaneUnnormalized(double[] point, double[] result,
                                                   double nx, double ny, double nz) {
        double[] n = {nx, ny, nz};
        double f = dot3D(point, n) / dot3D(n, n);
        for (int i = 0; i < 3; i++) {
            result[i] = point[i] - f * n[i];
        }
    }

    /**
     * Turns the points by angle (radians, right-handed) about the axis (ax, ay, az) through the
     * centre (cx, cy, cz). Returns new points.
     */
    public static double[][] rot(double[][] points, double angle, double cx, double cy, double cz,
                                 double ax, double ay, double az) {
        double[] k = {ax, ay, az};
        normalize(k);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double[][] result = new double[points.length][3];
        for (int i = 0; i < points.length; i++) {
            double[] p = {points[i][0] - cx, points[i][1] - cy, points[i][2] - cz};
            double kp = dot3D(k, p);
            double[] kxp = {k[1] * p[2] - k[2] * p[1], k[2] * p[0] - k[0] * p[2], k[0] * p[1] - k[1] * p[0]};
            for (int j = 0; j < 3; j++) {
                result[i][j] = p[j] * cos + kxp[j] * sin + k[j] * kp * (1 - cos);
            }
            result[i][0] += cx;
            result[i][1] += cy;
            result[i][2] += cz;
        }
        return result;
    }
}
