/*
 * Stand-in for the host's 3D cleaner front end: reads back the conformers that a conformer
 * search of Cleaner stored in the molecule.
 */
package beldetia.calculations.clean;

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
            double[] v = new double[f.length - 1];
            for (int k = 0; k < v.length; k++) {
                v[k] = Double.parseDouble(f[k + 1]);
            }
            result[i] = mol.cloneMolecule();
            ForceField.setCoordinates(result[i], v);
            result[i].setProperty("Energy", f[0]);
        }
        return result;
    }
}
