/*
 * Stand-in for the host platform's point that follows atoms: the centre of its atoms.
 */
package beldetia.struc.graphics;

import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

public class MAtomSetPoint extends MPoint {

    private final MolAtom[] atoms;

    public MAtomSetPoint(MolAtom[] atoms) {
        super(0, 0, 0);
        this.atoms = atoms;
    }

    @Override
    public double[] getLocation() {
        double[] c = new double[3];
        for (MolAtom a : atoms) {
            c[0] += a.getX() / atoms.length;
            c[1] += a.getY() / atoms.length;
            c[2] += a.getZ() / atoms.length;
        }
        return c;
    }
}
