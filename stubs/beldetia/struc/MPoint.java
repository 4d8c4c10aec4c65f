/*
 * Stand-in for the host platform's point of a drawing.
 */
package beldetia.struc;

public class MPoint {

    private final double[] location;

    public MPoint(double x, double y, double z) {
        location = new double[] {x, y, z};
    }

    public double[] getLocation() {
        return location.clone();
    }
}
