/*
 * Stand-in for the host platform's atom class: a view of a CDK atom.
 * Setting a coordinate gives the atom 3D coordinates.
 */
package beldetia.struc;

import org.openscience.cdk.interfaces.IAtom;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

public class MolAtom {

    private static final String EXTRA_LABEL = "beldetia.extraLabel";

    private final IAtom atom;

    MolAtom(IAtom atom) {
        this.atom = atom;
    }

    public int getAtno() {
        Integer n = atom.getAtomicNumber();
        return n == null ? 0 : n;
    }

    public String getSymbol() {
        return atom.getSymbol();
    }

    public int getImplicitHcount() {
        Integer h = atom.getImplicitHydrogenCount();
        return h == null ? 0 : h;
    }

    public double getX() {
        return atom.getPoint3d() != null ? atom.getPoint3d().x : atom.getPoint2d() != null ? atom.getPoint2d().x : 0;
    }

    public double getY() {
        return atom.getPoint3d() != null ? atom.getPoint3d().y : atom.getPoint2d() != null ? atom.getPoint2d().y : 0;
    }

    public double getZ() {
        return atom.getPoint3d() != null ? atom.getPoint3d().z : 0;
    }

    private Point3d point3d() {
        if (atom.getPoint3d() == null) {
            Point2d p = atom.getPoint2d();
            atom.setPoint3d(p == null ? new Point3d() : new Point3d(p.x, p.y, 0));
            atom.setPoint2d(null);
        }
        return atom.getPoint3d();
    }

    public void setX(double x) {
        point3d().x = x;
    }

    public void setY(double y) {
        point3d().y = y;
    }

    public void setZ(double z) {
        point3d().z = z;
    }

    public Point3d getLocation() {
        return new Point3d(getX(), getY(), getZ());
    }

    public String getExtraLabel() {
        return atom.getProperty(EXTRA_LABEL);
    }

    public void setExtraLabel(String label) {
        atom.setProperty(EXTRA_LABEL, label);
    }
}
