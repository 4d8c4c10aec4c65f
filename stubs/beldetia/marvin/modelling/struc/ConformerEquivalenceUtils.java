/*
 * Stand-in for the host platform's conformer helpers: reading and writing atom coordinates.
 */
package beldetia.marvin.modelling.struc;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class ConformerEquivalenceUtils {

    private ConformerEquivalenceUtils() {
    }

    public static double[][] getMolCoordinates(Molecule mol) {
        return getMolCoordinates(mol, null);
    }

    /** Fills coords when it has the right size, else a new array. */
    public static double[][] getMolCoordinates(Molecule mol, double[][] coords) {
        int n = mol.getAtomCount();
        if (coords == null || coords.length != n) {
            coords = new double[n][3];
        }
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            coords[i][0] = a.getX();
            coords[i][1] = a.getY();
            coords[i][2] = a.getZ();
        }
        return coords;
    }

    public static void setMolCoordinates(Molecule mol, double[][] coords) {
        for (int i = 0; i < coords.length; i++) {
            MolAtom a = mol.getAtom(i);
            a.setX(coords[i][0]);
            a.setY(coords[i][1]);
            a.setZ(coords[i][2]);
        }
    }
}
