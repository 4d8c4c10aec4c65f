/*
 * Stand-in for the host platform's polyline: a line between two points, with an optional arrow head.
 */
package beldetia.struc.graphics;

import beldetia.struc.MPoint;

import java.awt.Color;

public class MPolyline {

    public static final int HEAD = 0;

    private final MPoint[] points;
    private Color color = Color.BLACK;
    private double thickness = 0.02;
    private boolean arrow;
    private final double[] arrowLength = new double[1];
    private final double[] arrowWidth = new double[1];

    public MPolyline(MPoint p1, MPoint p2) {
        points = new MPoint[] {p1, p2};
    }

    /** The line takes the first colour; the second is the host's highlight colour. */
    public MPolyline(MPoint p1, MPoint p2, Color color, Color highlight) {
        this(p1, p2);
        this.color = color;
    }

    public MPoint[] getPoints() {
        return points;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public double getThickness() {
        return thickness;
    }

    public void setThickness(double thickness) {
        this.thickness = thickness;
    }

    public boolean isArrow() {
        return arrow;
    }

    public void setArrow(boolean arrow) {
        this.arrow = arrow;
    }

    public double getArrowLength(int end) {
        return arrowLength[end];
    }

    public void setArrowLength(int end, double length) {
        arrowLength[end] = length;
    }

    public double getArrowWidth(int end) {
        return arrowWidth[end];
    }

    public void setArrowWidth(int end, double width) {
        arrowWidth[end] = width;
    }
}
