/*
 * Stand-in for the host's 3D cleaner front end: reads back the conformers that a conformer
 * search of Cleaner stored in the molecule.
 */
package beldetia.calculations.clean;

import beldetia.marvin.modelling.struc.ConformerEquivalenceUtils;
import beldetia.struc.Molecule;

public class Clean3D {

    /**
     * The conformers in the molecule's "Clean3DConformersDescriptor", lowest energy first, each a
     * copy of the molecule with its coordinates and "Energy"; none without a descriptor.
     */
    public Molecule[] calcConformers(Molecule mol) {
        String desc = mol.getProperty(Cleaner.DESCRIPTOR);
        if (desc == null) {
            return new Molecule[0];
        }
        String[] lines = desc.split("\n");
        Molecule[] result = new Molecule[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String[] f = lines[i].trim().split(" ");
            double[][] c = new double[f.length / 3][3];
            for (int k = 1; k < f.length; k++) {
                c[(k - 1) / 3][(k - 1) % 3] = Double.parseDouble(f[k]);
            }
            result[i] = mol.cloneMolecule();
            ConformerEquivalenceUtils.setMolCoordinates(result[i], c);
            result[i].setProperty("Energy", f[0]);
        }
        return result;
    }
}
