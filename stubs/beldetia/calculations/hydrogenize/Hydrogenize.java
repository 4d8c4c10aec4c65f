/*
 * Stand-in for the host's hydrogen adder, which is not here: turns the implicit hydrogens of each
 * atom into explicit ones, placed at a bond length away from the atom's other neighbours, in the
 * molecule's own dimension (without coordinates when it has none).
 */
package beldetia.calculations.hydrogenize;

import beldetia.calculations.clean.ForceField;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class Hydrogenize {

    private Hydrogenize() {
    }

    public static void addHAtoms(Molecule mol) {
        int dim = mol.getDim();
        IAtomContainer ac = mol.getContainer();
        int heavy = ac.getAtomCount();
        for (int i = 0; i < heavy; i++) {
            IAtom atom = ac.getAtom(i);
            Integer count = atom.getImplicitHydrogenCount();
            if (count == null || count == 0) {
                continue;
            }
            Vector3d[] directions = dim > 0 ? directions(mol, i, count) : null;
            double length = PeriodicSystem.getCovalentRadius(mol.getAtom(i).getAtno())
                + PeriodicSystem.getCovalentRadius(1);
            Point3d c = mol.getAtom(i).getLocation();
            atom.setImplicitHydrogenCount(0);
            for (int k = 0; k < count; k++) {
                IAtom h = ac.getBuilder().newInstance(IAtom.class, "H");
                h.setImplicitHydrogenCount(0);
                if (dim > 0) {
                    Point3d p = new Point3d(c);
                    p.scaleAdd(length, directions[k], p);
                    if (dim == 3) {
                        h.setPoint3d(p);
                    } else {
                        h.setPoint2d(new Point2d(p.x, p.y));
                    }
                }
                ac.addAtom(h);
                ac.addBond(i, ac.getAtomCount() - 1, IBond.Order.SINGLE);
            }
        }
    }

    /**
     * Unit directions of the new hydrogens: about the axis pointing away from the bonded
     * neighbours, at the angle that the atom's ideal bond angle gives them.
     */
    private static Vector3d[] directions(Molecule mol, int i, int count) {
        IAtomContainer ac = mol.getContainer();
        double theta = ForceField.bendAngle(ac.getAtom(i), ac);
        Point3d c = mol.getAtom(i).getLocation();
        Vector3d axis = new Vector3d();
        Vector3d normal = new Vector3d();
        Vector3d first = null;
        int degree = 0;
        for (IAtom nb : ac.getConnectedAtomsList(ac.getAtom(i))) {
            Vector3d u = new Vector3d(mol.getAtom(nb.getIndex()).getLocation());
            u.sub(c);
            u.normalize();
            if (first != null) {
                normal.cross(first, u);
            }
            first = first == null ? u : first;
            axis.sub(u);
            degree++;
        }
        Vector3d[] result = new Vector3d[count];
        int k = 0;
        if (degree == 0) {
            result[k++] = new Vector3d(1, 0, 0);
            axis.set(-1, 0, 0);
            degree = 1;
        } else if (axis.length() < 1e-6) {
            axis = perpendicular(first, mol.getDim());
        }
        axis.normalize();
        double tilt = degree >= 3 || (degree == 2 && count == 1) ? 0
            : degree == 2 ? Math.acos(-1 / 3.0) / 2 : Math.PI - theta;
        Vector3d p = degree == 2 && mol.getDim() == 3 && normal.length() > 1e-6 ? normal : perpendicular(axis, mol.getDim());
        p.normalize();
        Vector3d q = new Vector3d();
        q.cross(axis, p);
        double step = degree == 1 && theta < Math.toRadians(115) ? 2 * Math.PI / 3 : Math.PI;
        for (int j = 0; k < count; k++, j++) {
            result[k] = new Vector3d(axis);
            result[k].scale(Math.cos(tilt));
            result[k].scaleAdd(Math.sin(tilt) * Math.cos(j * step), p, result[k]);
            result[k].scaleAdd(Math.sin(tilt) * Math.sin(j * step), q, result[k]);
        }
        return result;
    }

    /** A unit vector perpendicular to v, in the xy plane for a 2D molecule. */
    private static Vector3d perpendicular(Vector3d v, int dim) {
        Vector3d p = new Vector3d();
        p.cross(v, dim == 2 || Math.abs(v.z) < 0.9 ? new Vector3d(0, 0, 1) : new Vector3d(1, 0, 0));
        if (p.length() < 1e-6) {
            p.cross(v, new Vector3d(0, 1, 0));
        }
        p.normalize();
        return p;
    }
}
