/*
 * Stand-in for the host's MMFF94 force field engine, which is not here. It hands on to
 * OpenChemLib's ForceFieldMMFF94 (the MMFF94 table), on an OpenChemLib copy of the molecule whose
 * hydrogens are all explicit; energies are in kcal/mol.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.actelion.research.chem.AromaticityResolver;
import com.actelion.research.chem.StereoMolecule;
import com.actelion.research.chem.forcefield.mmff.BadAtomTypeException;
import com.actelion.research.chem.forcefield.mmff.BadRingAromException;
import com.actelion.research.chem.forcefield.mmff.ForceFieldMMFF94;
import org.openmolecules.chem.conf.gen.ConformerGenerator;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IBond;

public class MMFF94 {

    private static final int MAX_ITERATIONS = 4000;
    private static final double FUNCTION_TOLERANCE = 1e-6;

    static {
        ForceFieldMMFF94.initialize(ForceFieldMMFF94.MMFF94);
    }

    private Molecule molecule;
    private StereoMolecule copy;
    private int[] index;
    private ForceFieldMMFF94 forceField;
    private double gradientRMSLimit = 1e-4;

    /** False when the molecule has no 3D coordinates or an atom that MMFF94 cannot type. */
    public boolean init(Molecule mol) {
        molecule = mol;
        if (mol.getDim() != 3) {
            return false;
        }
        Molecule h = mol.cloneMolecule();
        Hydrogenize.addHAtoms(h);
        index = new int[mol.getAtomCount()];
        copy = copy(h, index);
        try {
            forceField = new ForceFieldMMFF94(copy, ForceFieldMMFF94.MMFF94);
        } catch (BadAtomTypeException | BadRingAromException e) {
            return false;
        }
        return true;
    }

    /**
     * An OpenChemLib copy of the molecule: elements, charges, bond orders and coordinates, with
     * the hydrogens that the copy would leave implicit added. OpenChemLib moves hydrogens to the
     * end of its atom list: index (at most one entry per atom) receives the copy's atom of each
     * atom of the molecule.
     */
    public static StereoMolecule copy(Molecule mol, int[] index) {
        StereoMolecule copy = new StereoMolecule();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            IAtom atom = mol.getContainer().getAtom(i);
            copy.addAtom(a.getAtno());
            copy.setAtomCharge(i, atom.getFormalCharge() == null ? 0 : atom.getFormalCharge());
            copy.setAtomX(i, a.getX());
            copy.setAtomY(i, a.getY());
            copy.setAtomZ(i, a.getZ());
        }
        for (IBond b : mol.getContainer().bonds()) {
            int order = b.getOrder() == null ? 0 : b.getOrder().numeric();
            copy.addBond(b.getBegin().getIndex(), b.getEnd().getIndex(), order == 0 && b.isAromatic()
                ? StereoMolecule.cBondTypeDelocalized : StereoMolecule.bondOrderToType(Math.max(order, 1), false));
        }
        System.arraycopy(copy.getHandleHydrogenMap(), 0, index, 0, index.length);
        new AromaticityResolver(copy).locateDelocalizedDoubleBonds(null);
        ConformerGenerator.addHydrogenAtoms(copy);
        return copy;
    }

    public void setGradientRMSLimit(double limit) {
        gradientRMSLimit = limit;
    }

    /** Minimises the molecule given to init, whose atoms take the new coordinates. */
    public boolean optimize() throws GradientOptimization.GradientOptimizationException {
        forceField.minimise(MAX_ITERATIONS, gradientRMSLimit, FUNCTION_TOLERANCE);
        setCoordinates(molecule, copy, index);
        return true;
    }

    /** Each atom of the molecule takes the coordinates of its atom in the copy (index as copy gives it). */
    public static void setCoordinates(Molecule mol, StereoMolecule copy, int[] index) {
        for (int i = 0; i < index.length; i++) {
            MolAtom a = mol.getAtom(i);
            a.setX(copy.getAtomX(index[i]));
            a.setY(copy.getAtomY(index[i]));
            a.setZ(copy.getAtomZ(index[i]));
        }
    }

    public double getEnergy() {
        return forceField.getTotalEnergy();
    }

    public Molecule getMoleculeWithLastUsedCoordinates() {
        return molecule;
    }
}
