/*
 * Stand-in for the host's hydrogen adder, which is not here: turns the implicit hydrogens of each
 * atom into explicit ones, placed at a bond length away from the atom's other neighbours, in the
 * molecule's own dimension (without coordinates when it has none).
 */
package beldetia.calculations.hydrogenize;

import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

import java.util.ArrayList;
import java.util.List;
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

    private static Vector3d[] directions(Molecule mol, int i, int count) {
        IAtomContainer ac = mol.getContainer();
        Point3d c = mol.getAtom(i).getLocation();
        List<Vector3d> bonded = new ArrayList<>();
        for (IAtom nb : ac.getConnectedAtomsList(ac.getAtom(i))) {
            Vector3d u = new Vector3d(mol.getAtom(nb.getIndex()).getLocation());
            u.sub(c);
            bonded.add(u);
        }
        return directions(bonded, count, bendAngle(ac.getAtom(i), ac), mol.getDim() == 2);
    }

    /** The ideal bond angle at the atom: linear, trigonal or tetrahedral by its multiple bonds. */
    private static double bendAngle(IAtom atom, IAtomContainer ac) {
        int doubles = 0;
        boolean aromatic = false;
        for (IBond b : ac.getConnectedBondsList(atom)) {
            aromatic |= b.isAromatic();
            doubles += b.getOrder() == IBond.Order.DOUBLE ? 1 : b.getOrder() == IBond.Order.TRIPLE ? 2 : 0;
        }
        return Math.toRadians(doubles >= 2 ? 180 : doubles == 1 || aromatic ? 120 : 109.47);
    }

    /**
     * Unit directions for count new neighbours of an atom, given the vectors to its bonded ones:
     * about the axis pointing away from those, at the angle that the ideal bond angle theta gives.
     * Planar keeps them in the xy plane, for 2D molecules.
     */
    private static Vector3d[] directions(List<Vector3d> bonded, int count, double theta, boolean planar) {
        Vector3d axis = new Vector3d();
        Vector3d normal = new Vector3d();
        for (Vector3d u : bonded) {
            u.normalize();
            axis.sub(u);
        }
        int degree = bonded.size();
        if (degree == 2) {
            normal.cross(bonded.get(0), bonded.get(1));
        }
        Vector3d[] result = new Vector3d[count];
        int k = 0;
        if (count == 0) {
            return result;
        } else if (degree == 0) {
            result[k++] = new Vector3d(1, 0, 0);
            axis.set(-1, 0, 0);
            degree = 1;
        } else if (axis.length() < 1e-6) {
            axis = perpendicular(bonded.get(0), planar);
        }
        axis.normalize();
        double tilt = degree >= 3 || (degree == 2 && count == 1) ? 0
            : degree == 2 ? Math.acos(-1 / 3.0) / 2 : Math.PI - theta;
        Vector3d p = degree == 2 && !planar && normal.length() > 1e-6 ? normal : perpendicular(axis, planar);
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

    /** A unit vector perpendicular to v, in the xy plane when planar. */
    private static Vector3d perpendicular(Vector3d v, boolean planar) {
        Vector3d p = new Vector3d();
        p.cross(v, planar || Math.abs(v.z) < 0.9 ? new Vector3d(0, 0, 1) : new Vector3d(1, 0, 0));
        if (p.length() < 1e-6) {
            p.cross(v, new Vector3d(0, 1, 0));
        }
        p.normalize();
        return p;
    }
}
