package beldetia.calculations;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.GeomCalc;
import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.mm.mmff94.MMFF94Exception;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.DDistanceMatrix;

/**
 * A class to calculate 3D conformers and energies of molecules,
 * and to calculate some other geometrical properties of 3D molecular structures
 * such as steric hindrance, projected areas and volume.
 */

public class Geometry {
	private Molecule molecule;
	private boolean cleaned = false;
	/**
	 * Negative infinity until an energy has been read.
	 */
	private double dreidingEnergyValue = Double.NEGATIVE_INFINITY;
	private MMFF94 mmff94;
	private double mmffEnergy;
	private int inputDim;
	private DDistanceMatrix dmap;
	private String optlevel = "1";
	private ProjectedSurfaceArea pa;
	private MProgressMonitor progressMonitor = null;
	private VanDerWaalsVolume vdwV;
	private boolean accurate_mode = false;
	private String licenseEnv;
	private boolean displayCirclesAndVectors = true;

/**
 * To set the molecule to be evaluated. A clone is stored with explicit
 * hydrogens added, so the original molecule is not modified.
 * @param mol the molecule to evaluate
 */

	public void setMolecule(Molecule mol)
	{
		// Taken from the input before hydrogens are added.
		inputDim = mol.getDim();
		molecule = mol.cloneMolecule();
		Hydrogenize.addHAtoms(molecule);
		// Otherwise a matrix built for an earlier molecule would be reused by distance() and
		// stericHindrance().
		dmap = null;
	}

/**
 * To set up an object showing the current step of calculation and
 * allowing to break the process.
 * @param pm any object implementing interface MProgressMonitor
 */

	public void setProgressMonitor(MProgressMonitor pm)
	{
		progressMonitor = pm;
	}

/**
 * To get the stored molecule if it has 3D coordinates.
 * @see #calculateLowestEnergyConformer
 * @return the molecule if it is 3D, otherwise null
 */

	public Molecule get3DMolecule()
	{
		return (molecule == null || molecule.getDim() != 3)
			? null : molecule;
	}

/**
 * To access the input molecule dimensionality.
 * @return dimension of the input molecule
 */

	public int getInputMolDim()
	{
		return inputDim;
	}

/**
 * To set the optimization limit passed as L{...} in the clean options.
 * @param optimization rank of conformer search optimization
 * @see beldetia.calculations.clean.Cleaner
 */

	public void setOptimization(int optimization)
	{
		optlevel = Integer.toString(optimization);
	}

/**
 * To calculate the lowest energy conformer by cleaning in 3D and obtain the
 * corresponding dreiding energy. If cleaning is aborted or fails, the
 * molecule is discarded.
 * @return true, if successful
 * @see #getLowestEnergyConformer()
 * @see #dreidingEnergy()
 */

	public boolean calculateLowestEnergyConformer()
	{
		// The energy is read afterwards from the "Energy" property that cleaning leaves on the
		// molecule.
		cleaned = Cleaner.clean(molecule, 3, "c3S{fine}L{" + optlevel + "}E",
			progressMonitor);
		dmap = null;

		String s = molecule.getProperty("Energy");

		if(s != null)
		{
			// Abort gives NaN and failure gives positive infinity. In both cases the molecule is
			// dropped, so setMolecule must be called again before any other calculation.
			if(s.equals("CLEAN3D_ABORTED"))
			{
				dreidingEnergyValue = Double.NaN;
				molecule = null;

				return false;
			}

			if(s.equals("CLEAN3D_FAILED"))
			{
				dreidingEnergyValue = Double.POSITIVE_INFINITY;
				molecule = null;

				return false;
			}

			// Any other value must parse as a number, or NumberFormatException propagates. If the
			// property is absent, the previous energy is kept.
			dreidingEnergyValue = Double.parseDouble(s);
		}

		return cleaned;
	}

/**
 * To get the lowest energy conformation (after optimization). The molecule in
 * this method is the byproduct of the energy calculation in cleaning.
 * @return the conformer, or null if cleaning was not successful
 * @see #calculateLowestEnergyConformer()
 */

	public Molecule getLowestEnergyConformer()
	{
		if(cleaned)
		{
			return molecule;
		}

		return null;
	}

/**
 * To calculate energy of a 3D structure with Dreiding. Optimization limits
 * setting apply.
 * @see #dreidingEnergy()
 */

	public void calculateDreidingEnergy()
	{
		// Unlike calculateLowestEnergyConformer, no progress monitor is passed, the molecule is
		// kept on abort or failure, and cleaned is not updated.
		Cleaner.clean(molecule, 3, "c2L{" + optlevel + "}E");
		dmap = null;

		String eStr = molecule.getProperty("Energy");

		if(eStr != null)
		{
			if(eStr.equals("CLEAN3D_ABORTED"))
			{
				dreidingEnergyValue = Double.NaN;
			}
			else if(eStr.equals("CLEAN3D_FAILED"))
			{
				dreidingEnergyValue = Double.POSITIVE_INFINITY;
			}
			else
			{
				dreidingEnergyValue = Double.parseDouble(eStr);
			}
		}
	}

/**
 * To access the calculated dreiding energy value.
 * @see #calculateDreidingEnergy()
 */

	public double dreidingEnergy()
	{
		return dreidingEnergyValue;
	}

/**
 * To calculate the MMFF94 energy of molecule structure, optimised or not.
 * @param optimize true to optimize the structure before calculating
 *        the energy
 * @return true, if the energy was calculated
 * @see #getMMFF94Energy()
 */

	public boolean calculateMMFF94Energy(boolean optimize) throws
		GradientOptimization.GradientOptimizationException, MMFF94Exception
	{
		// One MMFF94 instance is reused and initialized again with the current molecule on every
		// call.
		if(mmff94 == null)
		{
			mmff94 = new MMFF94();
		}

		if(!mmff94.init(molecule))
		{
			return false;
		}
		dmap = null;

		if(optimize && !mmff94.optimize())
		{
			return false;
		}

		// The energy is stored even when it is NaN, so getMMFF94Energy then returns NaN.
		mmffEnergy = mmff94.getEnergy();

		if (Double.isNaN(mmffEnergy)) {
			return false;
		}

		return true;
	}

/**
 * To get the MMFF94 energy calculated previously.
 * @return MMFF94 energy
 * @see #calculateMMFF94Energy(boolean)
 */

	public double getMMFF94Energy()
	{
		return mmffEnergy;
	}
	
	/**
	 * To get the maximal z value of the projection calculation,
	 * or NaN if no projection was calculated.
	 * 
	 * @see #getMinZ()
	 */

	public double getMaxZ()
	{
		return pa != null ? pa.getMaxZ() : Double.NaN;
	}

	/**
	 * To get the minimal z value of the projection calculation,
	 * or NaN if no projection was calculated.
	 * 
	 * @see #getMaxZ()
	 */

	public double getMinZ()
	{
		return pa != null ? pa.getMinZ() : Double.NaN;
	}
	
	private void buildDistanceMatrix() {
		int atoms = molecule.getAtomCount();
		dmap = new DDistanceMatrix(atoms);
		for(int i = 0; i < atoms; ++i) {
			// Each unordered pair is set once, with j < i; the diagonal is not set.
			for(int j = 0; j < i; ++j) {
				dmap.setDistance(i, j, molecule.getAtom(i).getLocation().distance(
						molecule.getAtom(j).getLocation()));
			}
		}
	}

/**
 * To obtain the distance of two atoms in a 3D molecule. The distance matrix
 * is used if it was built, otherwise the atom coordinates.
 * @param atom1 first atom index
 * @param atom2 second atom index
 * @see #angle(int, int, int)
 */

	public double distance(int atom1, int atom2)
	{
		// Once built, the matrix is used until a step that moves or replaces the molecule drops it.
		if (dmap == null) {
			return GeomCalc.distance(
					new double[]{molecule.getAtom(atom1).getX(),
						molecule.getAtom(atom1).getY(),
						molecule.getAtom(atom1).getZ()},
					new double[]{molecule.getAtom(atom2).getX(),
						molecule.getAtom(atom2).getY(),
						molecule.getAtom(atom2).getZ()});
		} else {
			return dmap.getDistance(atom1, atom2);
		}
	}

/**
 * To obtain the angle of three atoms (bond angle) in a 3D molecule.
 * If the atoms are bonded, geometric and chemical definition are the same.
 * @param atom1 first atom index
 * @param atom2 second atom index (angle arm)
 * @param atom3 third atom index
 * @see #distance(int, int)
 */

	public double angle(int atom1, int atom2, int atom3)
	{
		return GeomCalc.angle(
				new double[]{molecule.getAtom(atom1).getX(),
					molecule.getAtom(atom1).getY(),
					molecule.getAtom(atom1).getZ()},
				new double[]{molecule.getAtom(atom2).getX(),
					molecule.getAtom(atom2).getY(),
					molecule.getAtom(atom2).getZ()},
				new double[]{molecule.getAtom(atom3).getX(),
					molecule.getAtom(atom3).getY(),
					molecule.getAtom(atom3).getZ()});
	}

/**
 * To obtain the angle of four atoms (theta dihedral angle) in a 3D molecule.
 * If the atoms are chemically bonded, geometric and chemical definition are
 * the same.
 * @param atom1 first atom index
 * @param atom2 second atom index (dihedral arm 1)
 * @param atom3 third atom index (dihedral arm 2)
 * @param atom4 fourth atom index
 * @see #angle(int, int, int)
 */

	public double dihedral(int atom1, int atom2, int atom3, int atom4)
	{
		return GeomCalc.dihedral(
				new double[]{molecule.getAtom(atom1).getX(),
					molecule.getAtom(atom1).getY(),
					molecule.getAtom(atom1).getZ()},
				new double[]{molecule.getAtom(atom2).getX(),
					molecule.getAtom(atom2).getY(),
					molecule.getAtom(atom2).getZ()},
				new double[]{molecule.getAtom(atom3).getX(),
					molecule.getAtom(atom3).getY(),
					molecule.getAtom(atom3).getZ()},
				new double[]{molecule.getAtom(atom4).getX(),
					molecule.getAtom(atom4).getY(),
					molecule.getAtom(atom4).getZ()});
	}

/**
 * To obtain the largest distance between two atoms of the molecule,
 * taken from the distance matrix.
 * @see #distance(int, int)
 */

	public double longestAtomDistance()
	{
		if(dmap == null)
		{
			buildDistanceMatrix();
		}

		return dmap.getMaxDistance();
	}

/**
 * To estimate the steric hindrance in an atom position of the molecule.
 * The estimation is crude, since it does not involve any force field
 * calculation: it sums the cubed covalent radius ratio (relative to carbon)
 * over the cubed distance for every other atom.
 *
 * @param atomIndex    the atom position
 */

	public double stericHindrance(int atomIndex)
	{
		if(dmap == null)
		{
			buildDistanceMatrix();
		}

		double size0 = 0;

		// Carbon's covalent radius is the reference, so a carbon neighbour adds 1/d^3. One at
		// distance 2 adds 0.125.
		double rad0 = PeriodicSystem.getCovalentRadius(6);

		for(int i = 0; i < dmap.length(); ++i)
		{
			// Coincident atoms are skipped, which avoids dividing by zero.
			if((i != atomIndex) &&
				(dmap.getDistance(atomIndex, i) != 0))
			{
				double rad = PeriodicSystem.getCovalentRadius(molecule.getAtom(i).getAtno());
				double size = rad / rad0;
				size0 += size * size * size / (dmap.getDistance(atomIndex, i) *
					dmap.getDistance(atomIndex, i) *
					dmap.getDistance(atomIndex, i));
			}
		}

		return size0;
	}

/**
 * To set the license environment used by the calculations.
 * @param licenseEnvironment the license environment
 */

	public void setLicenseEnvironment(String licenseEnvironment)
	{
		this.licenseEnv = licenseEnvironment;
	}
	
	/**
	 * To do the calculation of projected surface area. If circles and vectors
	 * are displayed, the molecule is replaced by the one holding them.
	 * @see #setDisplayCirclesAndVectors(boolean)
	 * @see #getMoleculeWithCirclesAndVectors()
	 */	
	public void calculateMoleculeProjection() {
		if (pa == null) {
			pa = new ProjectedSurfaceArea();
		}
		
		// Settings are pushed on every run because the same ProjectedSurfaceArea instance is
		// reused.
		pa.setLicenseEnvironment(licenseEnv);
		pa.setAccurateMode(accurate_mode);
		pa.setMolecule(molecule);
		pa.run();
		
		if (displayCirclesAndVectors) {
			// Later calls such as volume() and the geometry methods then work on this molecule.
			molecule = pa.getMoleculeWithCirclesAndVectors();
			dmap = null;
		}
	}
	
	/**
	 * To set whether or not to display circles and vectors.
	 * If circles and vectors should be displayed 
	 * then they are availabe on the molecule after calculateMoleculeProjection(). 
	 * @param displayCirclesAndVectors
	 * @see #calculateMoleculeProjection()
	 * @see #getMoleculeWithCirclesAndVectors()
	 */
	public void setDisplayCirclesAndVectors(boolean displayCirclesAndVectors) {
		this.displayCirclesAndVectors = displayCirclesAndVectors;
	}
	
	/**
	 * To get the minimal projected area, or NaN if not calculated
	 */
	public double getMinimalArea() {
		return pa != null ? pa.getMinArea() : Double.NaN;
	}

	/**
	 * To get the maximal projected area, or NaN if not calculated
	 */
	public double getMaximalArea() {
		return pa != null ? pa.getMaxArea() : Double.NaN;
	}

	/**
	 * To get the minimal projected radius, or NaN if not calculated
	 */
	public double getMinimalRadius() {
		return pa != null ? pa.getMinRadius() : Double.NaN;
	}

	/**
	 * To get the maximal projected radius, or NaN if not calculated
	 */
	public double getMaximalRadius() {
		return pa != null ? pa.getMaxRadius() : Double.NaN;
	}
	
	public void setAccurateMode(boolean accurate_mode) {
		this.accurate_mode = accurate_mode;
	}
	
	/**
	 * To calculate the Van der Waals volume of the molecule.
	 * @see #getVolume()
	 */
	public void volume() {
		if (vdwV == null) {
			vdwV = new VanDerWaalsVolume();
		}
		
		vdwV.setLicenseEnvironment(licenseEnv);
		vdwV.setMolecule(molecule);
		vdwV.run();
	}
	
	public double getVolume() {
		// volume() must have been called first, since vdwV is null until then.
		return vdwV.getVolume();
	}
	
	/**
	 * To get actual molecule with displayed circles and vectors 
	 * for minimal and maximal projected areas and projection radii, 
	 * during calculateMoleculeProjection().
	 * @see #calculateMoleculeProjection()
	 */
	public Molecule getMoleculeWithCirclesAndVectors() {
		// pa is null until calculateMoleculeProjection has run.
		return pa.getMoleculeWithCirclesAndVectors();
	}	
}
