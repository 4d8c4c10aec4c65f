/*
 * Finds orientations of a molecule, turned about its atom centroid, whose projection has the
 * smallest and largest area or radius, using MoleculeProjector for each evaluation. setMolecule
 * seeds the minimal and maximal results from the projector's own scan. run then rebuilds the
 * projector on the current molecule, moves the working molecule to the maximal seed and searches
 * there (or, without the optimize flag, only evaluates), does the same from the minimal seed, and
 * marks the results valid. During a search GradientOptimization calls getFunctionValue,
 * getFunctionGradient and setVariables, which share the working molecule, the coordinate buffer,
 * the cached centroid and the previous-variable array. Most result getters recompute only while
 * the results are invalid, and setMolecule or setM makes them invalid again.
 */
package beldetia.calculations;

import beldetia.formats.MolFormatException;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.struc.ConformerEquivalenceUtils;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * <p>
 * This class performs projection area calculations by rotating the molecule
 * around its center of gravity.
 * This class can calculate:
 * <ol>
 * <li>original projection area (area of molecule in XY plane)</li>
 * <li>minimal projection area</li>
 * <li>maximal projection area</li>
 * </ol>
 * </p>
 *
 */
public class MPOptimizer implements GradientOptimization.FunctionToMinimize, Runnable
{
	
	/**
	 * Working copy that setVariables rotates in place; after run it holds the orientation stored
	 * as the minimal-area projection.
	 */
	private Molecule molecule = null;
	
	/**
	 * Array of three values: the original, the minimal and the maximal
	 * projection area reported by the projector.
	 */
	private double[] extents = new double[3];
	/**
	 * When false, getFunctionValue negates its result, so the same minimizer climbs to the largest
	 * area or radius instead.
	 */
	private boolean minimize = true;
	/**
	 * Shared evaluator, replaced by setMolecule and by getOriginalArea, each time built on the
	 * molecule of that moment. It is null until setMolecule, and run, getFunctionValue and
	 * scaleRadii all dereference it.
	 */
	private MoleculeProjector projector = null;
	
	

	/**
	 * Calculation mode switch.
	 * When true, <i>projector</i> calculates only projection area,
	 * when false molecule radius on the projection plane
	 */
	private boolean areaMode = true;
	
	/**
	 * For optimizer.
	 * Mantains state (orientation, coordinates) during optimization steps.
	 */
	private double variables[] = null;
	/**
	 * Central-difference gradient written by getFunctionGradient; its length, two, sets how many
	 * variables are differentiated.
	 */
	private double gradient[] = null;
	/**
	 * Difference between the latest and the previously applied variables; this step, not the
	 * absolute variables, is the rotation applied to the molecule.
	 */
	private double variableStep[] = null;
	/**
	 * Half-width of the central difference in getFunctionGradient, in the units of the rotation
	 * variables.
	 */
	private double stepSize = 0.0001;
	/**
	 * Unweighted mean atom position, computed lazily by rotateCoordinates and reused as the
	 * rotation pivot; null forces a recompute from the current coordinates.
	 */
	private double[] centroid = null;
	/**
	 * Buffer reused to read, rotate and write back atom positions in setVariables.
	 */
	private double[][] coordinates = null;
	private double minimalArea = 0.0;
	/** Minimal projection of molecule */
	private Molecule minimalAreaProjection = null;
	private double maximalArea = 0.0;
	/** Maximal projection of molecule */
	private Molecule maximalAreaProjection = null;
	private double originalArea = 0.0;
	/**
	 * Copy of the molecule passed to setMolecule, never rotated, returned by
	 * getOriginalAreaProjection.
	 */
	private Molecule originalProjection = null;
	private double minimalRadius = 0.0;
	private double maximalRadius = 0.0;
	private double originalExtent = 0.0;
	/**
	 * Original-orientation radius reported by the fresh projector in run; returned by getRadius
	 * and getOrigRadius.
	 */
	private double radius = 0.0;
	/**
	 * Indicates if maximal and minimal projections are valid. Gets false when molecule changes.
	 */
	private boolean valid = false;
	/**
	 * Variables last applied by setVariables; zero after setMolecule, matching the unrotated
	 * working molecule.
	 */
	private double previousVariables[] = null;
	private double savedVariables[] = null;
	/** Should compute area flag */
	private boolean recomputeFlag = true;
	/** Apply optimization to get minimal/maximal projection. */
	private boolean optimize = false;
	
	
	/**
	 * Leaves projector null, so setMolecule must be called before run or any result getter.
	 */
	public MPOptimizer()
	{
		// do nothing
	}
	
	/**
	 * Seeds the results through setMolecule; they stay invalid until run or a getter computes
	 * them.
	 */
	public MPOptimizer(Molecule mol)
	{
		this.setMolecule(mol);
	}
	
	/**
	 * Reads each file argument, or standard input for "-", and for every molecule writes the
	 * input, the minimal and the maximal projection as SDF to standard output, while areas, radii
	 * and timing go to standard error. "-h" prints the usage and exits.
	 */
	public static void main(String args[])
	{
		int gui = 0;
		
				
		String usage = 
			"Usage:\n\t... MPOptimizer [-h] [-g] filename(s)\n\n"+
			"Parameters:\n\t-h: This help\n\t-g: GUI display\n";
		
		// With no arguments only the usage is printed; the loop below then has nothing to do.
		if ( args.length == 0 )
		{
			System.err.println(usage);
		}
		
		for ( int i = 0; i < args.length; i++ )
		{
			String fname = args[i];
				
			if ( fname.equals("-g") )
			{
				gui = 1;
			}
			else if ( fname.equals("-h") )
			{
				System.err.println(usage);
				System.exit(0);
			}
			else
			{
				try
				{
					System.err.println("Reading file: "+fname);
					beldetia.formats.MolImporter mi;
					
					if ( !fname.equals("-") )
						mi = new beldetia.formats.MolImporter(fname);
					else
						mi = new beldetia.formats.MolImporter(System.in);
					
					Molecule mol = null;
					
					int molCtr = 0;
					
					while ( (mol = mi.read()) != null )
					{
						long startTime = System.currentTimeMillis();
						molCtr++;
						System.err.println("Processing molecule #"+molCtr+" of "+fname);
						MPOptimizer opt = null;
						
						try
						{
							// A molecule whose optimizer cannot be built is reported and skipped,
							// and reading continues with the next one.
							opt = new MPOptimizer(mol);
						}
						catch ( Exception ex )
						{
							ex.printStackTrace();
							continue;
						}
						
						// Exported before run, because run leaves the working molecule in the
						// minimal orientation.
						System.out.print(beldetia.formats.MolExporter.exportToFormat(opt.getM(),"sdf"));
						opt.run();
						
						System.err.println("Original orientation, XY projection:");
						String areaStr = "Area: "+debugPrintout.formatNumber(8,2,opt.getArea())+" Angstrom^2";
						System.err.println(areaStr);
						String radiusStr = "Radius: "+debugPrintout.formatNumber(8,2,opt.getRadius())+" Angstrom";
						System.err.println(radiusStr);
						
						String minArea = debugPrintout.formatNumber(8,2,opt.getMinimalArea());
						Molecule tp = opt.getMinimalAreaProjection();
						// The projection molecules carry their area and radius as properties, so
						// the SDF records written below include them.
						tp.setProperty("projectionarea",minArea);
						
						String minRadius = debugPrintout.formatNumber(8,2,opt.getMinimalRadius());
						tp = opt.getMinimalAreaProjection();
						tp.setProperty("projectionradius",minRadius);
						
						System.err.println("Minimal projection:");
						
						areaStr = "Area: "+debugPrintout.formatNumber(8,2,opt.getMinimalArea())+" Angstrom^2";
						System.err.println(areaStr);
						
						radiusStr = "Radius: "+debugPrintout.formatNumber(8,2,opt.getMinimalRadius())+" Angstrom";
						System.err.println(radiusStr);
						
						System.out.print(beldetia.formats.MolExporter.exportToFormat(opt.getMinimalAreaProjection(),"sdf"));
						
						String maxArea = debugPrintout.formatNumber(8,2,opt.getMaximalArea());
						tp = opt.getMaximalAreaProjection();
						tp.setProperty("projectionarea",maxArea);
						
						String maxRadius = debugPrintout.formatNumber(8,2,opt.getMaximalRadius());
						tp = opt.getMaximalAreaProjection();
						tp.setProperty("projectionradius",maxRadius);
						
						System.err.println("Maximal projection:");
						
						radiusStr = "Radius: "+debugPrintout.formatNumber(8,2,opt.getMaximalRadius())+" Angstrom";
						radiusStr += "\n" + "Area: "+debugPrintout.formatNumber(8,2,opt.getMaximalArea())+" Angstrom^2";
						
						System.err.println(radiusStr);
						
						System.out.print(beldetia.formats.MolExporter.exportToFormat(opt.getMaximalAreaProjection(),"sdf"));
						
						long stopTime = System.currentTimeMillis();
						System.err.println("Elapsed time (ms): "+(stopTime-startTime));
					}
				}
				catch ( MolFormatException ex )
				{
					// A read or format error ends only the current file; later arguments are still
					// processed.
					ex.printStackTrace();
				}
				catch ( IOException ex )
				{
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Takes the original area and radius from a fresh projector on the current molecule, using the
	 * shared projector's radii. While invalid it then refreshes the original area, computes the
	 * maximum from the maximal seed and the minimum from the minimal seed, and marks everything
	 * valid, so a later call only refreshes extents and the original values.
	 */
	public void run()
	{
		MoleculeProjector mp = new MoleculeProjector(molecule);
		mp.setRadii(projector.getRadii());
		this.extents[0] = mp.getOriginalArea();
		this.originalArea = this.extents[0];
		this.radius = mp.getOriginalRadius();
		this.extents[1] = mp.getMinArea();
		this.extents[2] = mp.getMaxArea();
				
		if ( !valid )
		{
			
			this.getOriginalArea();
			// The maximal search starts from the orientation stored as the maximal seed; the
			// working molecule becomes a clone of it before any rotation.
			this.molecule = this.maximalAreaProjection.cloneMolecule();
			
			this.getMaximalArea();
			// Likewise the minimal search starts from the minimal seed, not from where the maximal
			// search ended.
			this.molecule = this.minimalAreaProjection.cloneMolecule();
			
			this.getMinimalArea();
			// Set only after both searches, so each getter called inside them still saw the
			// invalid state and computed its value.
			this.setValid(true);
			
		}
	}

	/**
	 * Estimates each partial derivative by central difference: variable i is moved to value plus
	 * and value minus stepSize, the function is read at both, and the slope taken. For example
	 * readings 10.0002 and 10.0000 with stepSize 0.0001 give 0.0002 / 0.0002 = 1.0. Each shift
	 * really rotates the molecule through setVariables, so the final restore is what leaves it in
	 * the orientation the optimizer holds.
	 */
	public double[] getFunctionGradient()
	{
		for ( int i = 0; i < gradient.length; i++ )
		{
			this.variables[i] += stepSize;
			setVariables(this.variables);
			double fg1 = getFunctionValue();
			
			this.variables[i] -= 2.0*stepSize;
			setVariables(this.variables);
			double fg2 = getFunctionValue();
			
			gradient[i] = (fg1-fg2)/(2.0*stepSize);
			
			// restore original orientation:
			this.variables[i] += stepSize;
			setVariables(this.variables);
		}
		
		return gradient;
	}
	
	/**
	 * Projects the working molecule in its current orientation and returns the projector's area,
	 * or in radius mode the projector's radius field read after calculateProjectionArea. The radii
	 * are read before setMolecule and set again after it, so the projector keeps the radii it
	 * held.
	 */
	public double getFunctionValue()
	{
		double area = 0.0;
		double[] radii = projector.getRadii();
		
		if ( this.areaMode )
		{	
			
			projector.setMolecule(molecule);
			projector.setRadii(radii);
			area = projector.calculateProjectionArea();
			
		}
		else
		{
			// radius mode
			projector.setMolecule(molecule);
			projector.setRadii(radii);
			area = projector.calculateProjectionArea();
			area = projector.radius;
		}
		
		// Negation lets the minimizer find the maximum; the maximal getters negate the value back.
		if ( !minimize )
			area = -area;
		
		return area;
	}

	/**
	 * Returns the live array, which getFunctionGradient also changes in place.
	 */
	public double[] getVariables()
	{
		return this.variables;
	}
	
	/**
	 * The search is never cancelled from here; only GradientOptimization's own limits stop it.
	 */
	public boolean isCancelled()
	{
		return false;
	}
	
	public void print() {
		System.err.println();
	}
	
	public void print(String s) {
	    System.err.println(s);
	}

	
	/**
	 * Turns the molecule by the change from the previously applied variables rather than by their
	 * absolute values, so rotations accumulate: variables (0.03, 0.04) after (0, 0) apply a step
	 * of (0.03, 0.04), and going back to (0, 0) applies the opposite step. Coordinates are read
	 * fresh from the molecule, rotated and written back, and true is always returned.
	 */
	public boolean setVariables(double[] values)
	{
		if ( variables.length == values.length )
		{
			for ( int i = 0; i < values.length; i++ )
			{
				variableStep[i] = values[i] - previousVariables[i];
				previousVariables[i] = values[i];
			}
		}		
		
		coordinates = ConformerEquivalenceUtils.getMolCoordinates(molecule,coordinates);
		coordinates = rotateCoordinates(coordinates,variableStep);
		ConformerEquivalenceUtils.setMolCoordinates(molecule,coordinates);
		return true;
	}
	
	/**
	 * Treats the two-element step as a rotation vector: its length d and unit direction (x, y, 0)
	 * are passed to MolGeom.rot with the centroid as pivot. A step (0.03, 0.04) gives d = 0.05 and
	 * direction (0.6, 0.8, 0); z stays 0, so the axis always lies in the XY plane.
	 */
	private double[][] rotateCoordinates(double[][] crd, double[] step)
	{
		double d = JLinAlg.VLength(step);
		double[] unitv = JLinAlg.VectUnit(2,step,0,null);
		double x = unitv[0];
		double y = unitv[1];
		double z = 0.0;
		
		// The centroid is the plain mean of the coordinates at the first call after a reset, e.g.
		// atoms at x = 0 and x = 2 give x = 1; a rotation about it leaves it in place, so it is
		// not recomputed while the molecule turns.
		if ( this.centroid == null )
		{
			centroid = new double[3];
			for ( int i = 0; i < crd.length; i++ )
			{
				this.centroid[0] += crd[i][0];
				this.centroid[1] += crd[i][1];
				this.centroid[2] += crd[i][2];
			}
			this.centroid[0] /= crd.length;
			this.centroid[1] /= crd.length;
			this.centroid[2] /= crd.length;
		}
		
		return MolGeom.rot(crd, d, this.centroid[0], this.centroid[1], this.centroid[2], x,y,z);
	}
	
	public Molecule getM()
	{
		return molecule;
	}
	
	/**
	 * setMolecule already clears validity; the second call leaves the same state.
	 */
	protected void setM(Molecule mol)
	{
		setMolecule(mol);
		setValid(false);
	}

        /**
         * Scales the vdW radii.
         * @param ratio  1 means non scaling
         * @throws UnsupportedOperationException if the Molecule is not yet set (null)
         */
        public void scaleRadii(double ratio) {
            if (projector != null) {
                // setMolecule builds a new projector without passing these radii on, so scaling
                // must follow the setMolecule call it should apply to.
                projector.scaleRadii(ratio);
            }
            else {
                throw new UnsupportedOperationException("Set molecule first then scale radii.");
            }
        }

	/**
	 * Clones the input as working copy and as original, resets the rotation state to zero and
	 * builds a new projector. Its scan supplies seeds: its maximum is kept only if above the
	 * original area and its minimum only if below, otherwise the input orientation is used. With
	 * original 80, scan minimum 85 and scan maximum 70, the minimum first stays at 80, then the
	 * last check takes 70 and the maximal molecule.
	 */
	public void setMolecule(Molecule mol)
	{
		setValid(false);
		molecule = mol.cloneMolecule();
		originalProjection = mol.cloneMolecule();
		coordinates = ConformerEquivalenceUtils.getMolCoordinates(mol);
		// Clearing the centroid makes the next rotation recompute it for this molecule.
		centroid = null;
		
		previousVariables = new double[2];
		variables = new double[2];
		gradient = new double[2];
		variableStep = new double[2];
		
		projector = new MoleculeProjector(mol);
		
		this.originalArea = projector.calculateProjectionArea();
		
		double tempArea = projector.getMaxArea();
		
		if ( tempArea > this.originalArea )
		{
			this.maximalArea = tempArea;
			this.maximalAreaProjection = projector.getMaxMolecule();
		}
		else
		{
			this.maximalArea = this.originalArea;
			this.maximalAreaProjection = mol.cloneMolecule();
		}
		
		tempArea = projector.getMinArea();
		
		if ( tempArea < this.originalArea )
		{
			this.minimalArea = tempArea;
			this.minimalAreaProjection = projector.getMinMolecule();
		}
		else
		{
			this.minimalArea = this.originalArea;
			this.minimalAreaProjection = mol.cloneMolecule();
		}
		
		tempArea = projector.getMaxArea();
		
		if ( tempArea < this.minimalArea )
		{
			this.minimalArea = tempArea;
			this.minimalAreaProjection = projector.getMaxMolecule();
		}
	}
	
	public boolean isMinimize()
	{
		return minimize;
	}
	
	public void setMinimize(boolean min)
	{
		minimize = min;
	}
	
	private void applyMinimize(boolean min)
	{
		this.setMinimize(min);
	}
	
	public boolean isAreaMode()
	{
		return areaMode;
	}
	
	public void setAreaMode(boolean area)
	{
		this.areaMode = area;
	}
	
	/**
	 * Gets minimal projection area
	 * @return Minimal projection area
	 */
	public double getMinimalArea()
	{
		// While invalid, searches for the smallest area from the current working orientation, but
		// only when optimize is set; otherwise the current orientation is just evaluated. Validity
		// is not set here, so calls before run repeat the work each time.
		if ( !isValid() )
		{
			applyMinimize(true);
			setAreaMode(true);
			centroid = null;
			GradientOptimization go = new GradientOptimization(this);
			go.setGradientRMSLimit(0.01);
			if ( isOptimize() )
			{
				try
				{
					go.run();
				}
				catch ( GradientOptimization.GradientOptimizationException ex )
				{
					// A failed search is only printed; the values below are still read wherever
					// the molecule ended up.
					ex.printStackTrace();
				}
			}
			this.setMinimalArea(this.getFunctionValue());
			this.setAreaMode(false);
			// The radius is read at the area-optimal orientation, not searched for separately.
			this.setMinimalRadius(this.getFunctionValue());
			this.setAreaMode(true);
			this.minimalAreaProjection = this.molecule.cloneMolecule();
		}
		
		return this.minimalArea;
	}
	
	private void setMinimalArea(double area)
	{
		this.minimalArea = area;
	}
	
	/**
	 * Gets maximal projection area
	 * @return Maximal projection area
	 */
	public double getMaximalArea()
	{
		// Mirrors getMinimalArea with minimize off; the negated function values are negated back,
		// so maximalArea and maximalRadius keep their true sign.
		if ( !isValid() )
		{
			applyMinimize(false);
			setAreaMode(true);
			centroid = null;
			GradientOptimization go = new GradientOptimization(this);
			go.setGradientRMSLimit(0.01);
			if ( isOptimize() )
			{
				try
				{
					go.run();
				}
				catch ( GradientOptimization.GradientOptimizationException ex )
				{
					ex.printStackTrace();
				}
			}
			this.setMaximalArea(-this.getFunctionValue());
			this.setAreaMode(false);
			this.setMaximalRadius(-this.getFunctionValue());
			this.setAreaMode(true);
			this.maximalAreaProjection = this.molecule.cloneMolecule();
		}
		
		return this.maximalArea;
	}
	
	private void setMaximalArea(double area)
	{
		this.maximalArea = area;
	}
	
	public double getArea()
	{
		// run sets the original area itself and marks the results valid, so getOriginalArea then
		// returns the stored value.
		if ( !isValid() )
		{
			this.recomputeFlag = false;
			this.applyMinimize(true);
			this.setAreaMode(false);
			run();	
		}
				
		return this.getOriginalArea();
	}
	/**
	 * Gets projection area of the original molecule
	 * @return Projection area of original molecule
	 */
	public double getOriginalArea()
	{
		// While invalid, replaces the shared projector with one built on the working molecule,
		// carrying over the old radii, so later evaluations use this projector too. The area is of
		// the working molecule as it stands, which is the input orientation only if no search has
		// turned it yet.
		if ( !isValid() )
		{
			double[] radii = projector.getRadii();
			projector = new MoleculeProjector(this.molecule);
			projector.setRadii(radii);
			double area = projector.calculateProjectionArea();
			this.setOriginalArea(area);
			this.originalExtent = projector.getOriginalRadius();
		}
		return this.originalArea;
	}
	
	private void setOriginalArea(double area)
	{
		this.originalArea = area;
	}
	
	public double getMinimalRadius()
	{
		// Unlike the area getters it always runs the gradient search, in radius mode, whatever the
		// optimize flag says, and leaves minimalAreaProjection unchanged.
		if ( !isValid() )
		{
			this.recomputeFlag = false;
			this.centroid = null;
			applyMinimize(true);
			setAreaMode(false);
			centroid = null;
			GradientOptimization go = new GradientOptimization(this);
			go.setGradientRMSLimit(0.01);
			try
			{
				go.run();
			}
			catch ( GradientOptimization.GradientOptimizationException ex )
			{
				ex.printStackTrace();
			}
			this.setMinimalRadius(this.getFunctionValue());
			this.setAreaMode(true);
		}
		
		return this.minimalRadius;
	}
	
	private void setMinimalRadius(double value)
	{
		this.minimalRadius = value;
	}
	
	public double getMaximalRadius()
	{
		// Same as getMinimalRadius with minimize off; the result is negated back to a true radius.
		if ( !isValid() )
		{
			centroid = null;
			this.recomputeFlag = false;
			applyMinimize(false);
			setAreaMode(false);
			centroid = null;
			GradientOptimization go = new GradientOptimization(this);
			go.setGradientRMSLimit(0.01);
			try
			{
				go.run();
			}
			catch ( GradientOptimization.GradientOptimizationException ex )
			{
				ex.printStackTrace();
			}
			this.setMaximalRadius(-this.getFunctionValue());
			this.setAreaMode(true);
		}
		
		return this.maximalRadius;
	}
	
	private void setMaximalRadius(double value)
	{
		this.maximalRadius = value;
	}
	
	/**
	 * Gets the radius of the original molecule
	 * @return Radius of the original molecule
	 */
	public double getRadius()
	{
		// Both original-radius getters call run while invalid; the value returned comes from the
		// fresh projector in run, not from a search.
		if ( !isValid() )
		{
			this.recomputeFlag = false;
			this.setAreaMode(false);
			run();
		}
		
		return this.getOrigRadius();
	}
	
	public double getOrigRadius()
	{
		if ( !isValid() )
		{
			this.recomputeFlag = false;
			this.setAreaMode(false);
			run();
		}
		
		return this.radius;
	}
	
	private void setOriginalRadius(double value)
	{
		this.radius = value;
	}
	
	public boolean isValid()
	{
		return this.valid;
	}

	private void setValid(boolean valid)
	{		
		this.valid = valid;
	}
	
	public Molecule getMinimalAreaProjection()
	{
		if ( !isValid() )
		{
			// run computes both projections; the getters it calls set their own mode and sign,
			// overriding the settings made here.
			this.recomputeFlag = false;
			setAreaMode(true);
			applyMinimize(true);
			run();
		}
		return this.minimalAreaProjection;
	}
	
	/**
	 * Gets the maximal projection of the molecule
	 * @return Maximal projection molecule
	 */
	public Molecule getMaximalAreaProjection()
	{
		if ( !isValid() )
		{
			this.recomputeFlag = false;
			setAreaMode(true);
			applyMinimize(true);
			run();
		}
		return this.maximalAreaProjection;
	}
	
	/**
	 * Gets the projection of the original molecule
	 * @return Original projection molecule
	 */
	public Molecule getOriginalAreaProjection()
	{
		return this.originalProjection;
	}


	/**
	 * When false, the default, getMinimalArea and getMaximalArea only evaluate the current
	 * orientation without a gradient search.
	 */
	public boolean isOptimize() {
		return this.optimize;
	}
	
	public void setOptimize(boolean val) {
		this.optimize = val;
	}

}
