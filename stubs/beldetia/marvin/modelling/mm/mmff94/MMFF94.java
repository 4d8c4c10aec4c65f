/*
 * Stand-in for the host's MMFF94 force field engine, which is not here. It computes and minimises
 * the energy of the stand-in ForceField (kcal/mol), not MMFF94 energies.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.calculations.clean.ForceField;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.struc.Molecule;

public class MMFF94 {

    private Molecule molecule;
    private ForceField forceField;
    private double gradientRMSLimit = 1e-4;

    /** False when the molecule has no 3D coordinates or an element that is not handled. */
    public boolean init(Molecule mol) {
        molecule = mol;
        forceField = new ForceField(mol);
        return mol.getDim() == 3 && forceField.isSupported();
    }

    public void setGradientRMSLimit(double limit) {
        gradientRMSLimit = limit;
    }

    /** Minimises the molecule given to init, which takes the new coordinates. */
    public boolean optimize() throws GradientOptimization.GradientOptimizationException {
        double[] v = ForceField.getCoordinates(molecule);
        forceField.minimize(v, gradientRMSLimit);
        ForceField.setCoordinates(molecule, v);
        return true;
    }

    public double getEnergy() {
        forceField.setVariables(ForceField.getCoordinates(molecule));
        return forceField.getFunctionValue();
    }

    public Molecule getMoleculeWithLastUsedCoordinates() {
        return molecule;
    }
}
