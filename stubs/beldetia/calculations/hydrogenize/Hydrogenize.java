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
        return ForceField.directions(bonded, count, ForceField.bendAngle(ac.getAtom(i), ac), 0, mol.getDim() == 2);
    }
}
