/*
 * Stand-in for the host platform's geometry helpers: distance, and angles in degrees.
 */
package beldetia.common.util;

public class GeomCalc {

    private GeomCalc() {
    }

    public static double distance(double[] a, double[] b) {
        return Math.sqrt(dot(sub(a, b), sub(a, b)));
    }

    /** The angle a-b-c at b. */
    public static double angle(double[] a, double[] b, double[] c) {
        double[] u = sub(a, b);
        double[] v = sub(c, b);
        return Math.toDegrees(Math.atan2(Math.sqrt(dot(cross(u, v), cross(u, v))), dot(u, v)));
    }

    /** The signed torsion a-b-c-d, in (-180, 180]. */
    public static double dihedral(double[] a, double[] b, double[] c, double[] d) {
        double[] b1 = sub(b, a);
        double[] b2 = sub(c, b);
        double[] b3 = sub(d, c);
        double[] n1 = cross(b1, b2);
        double[] n2 = cross(b2, b3);
        double len = Math.sqrt(dot(b2, b2));
        return Math.toDegrees(Math.atan2(len * dot(b1, n2), dot(n1, n2)));
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
}
