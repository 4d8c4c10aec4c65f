/*
 * Finds the viewing directions in which a molecule's projected area, as given by
 * FunctionAreaGauss, is smallest and largest. setMolecule takes a copy, gives it 3D coordinates if
 * needed and builds the area function from the current Gaussian settings, so those settings and
 * the 3D options must be set first. run checks the license, scores sampled directions on half a
 * sphere, optionally refines both best directions with GradientOptimization, and then records
 * extent and contact distance along each. The drawing method needs run's results to place its
 * projections and arrows.
 */
package beldetia.calculations;

import beldetia.calculations.clean.Cleaner;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;

public class ProjectedSurfaceArea implements Licensable {

	private Molecule molecule;
	private String generateOptions = "";
    private String licenseEnvironment = "";

	/**
	 * Built in setMolecule; its variables hold the current direction, so each setVariables call
	 * changes what every later evaluation sees.
	 */
	private FunctionAreaGauss gaussFunction;
	private double gaussScale = 1.0;
	private double gaussWidth = 0.1;
	private double gaussCutoff = 0.89;
	private double gaussTolerance = 0.02;
	
	/**
	 * -1 marks a value not yet set during sampling.
	 */
	private double minArea;
	private double maxArea;
	private double minZ;
	private double maxZ;
	
	/**
	 * Best directions found; the function is pointed at them again for extents and drawing.
	 */
	double[] minDirection = new double[3];
	double[] maxDirection = new double[3];

	/**
	 * Number of points PointsOnSphere spreads from pole to pole; those with longitude above π are
	 * skipped when sampling.
	 */
	private int sampleCount = 100;
	
	/**
	 * When true, run refines the sampled directions by gradient search and multiplies the areas by
	 * the function's sign.
	 */
	private boolean accurateMode = false;
	
	private double maxRadius;
	private double minRadius;

	void checkLicense2() throws LicenseException {
		LicenseHandler.getInstance().checkLicense("Geometry Plugin Group", this.licenseEnvironment);
	}

	void setGaussScale(double d) {
		this.gaussScale = d;
	}

	void setGaussWidth(double d) {
		this.gaussWidth = d;
	}

	void setGaussCutoff(double d) {
		this.gaussCutoff = d;
	}

	void setGaussTolerance(double d) {
		this.gaussTolerance = d;
	}

	double getGaussScale() {
		return this.gaussScale;
	}

	double getGaussWidth() {
		return this.gaussWidth;
	}

	double getGaussCutoff() {
		return this.gaussCutoff;
	}

	double getGaussTolerance() {
		return this.gaussTolerance;
	}

	int getDirectionCount() {
		return this.gaussFunction.directionCount;
	}

	int getEvalCount() {
		return this.gaussFunction.evaluationCount;
	}

	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed("Geometry Plugin Group", this.licenseEnvironment);
	}

	public void setLicenseEnvironment(String licenseEnvironment) {
		this.licenseEnvironment = licenseEnvironment;
	}

	/**
	 * Cleans to 3D with the options from setGenerate3Dopts only when the copy is not already 3D,
	 * then builds the area function from the current scale, width, cutoff and tolerance; later
	 * calls to those setters do not reach the existing function.
	 */
	public void setMolecule(Molecule mol) {
		this.molecule = mol.cloneMoleculeWithDocument();
		if(this.molecule.getDim() != 3)
			Cleaner.clean(this.molecule,3,generateOptions);
		this.gaussFunction = new FunctionAreaGauss(this.molecule,gaussScale,gaussWidth,gaussCutoff,gaussTolerance);
	}
	
	
	public void setGenerate3Dopts(String opts) {
		this.generateOptions = opts;
	}

	/**
	 * Searches from wherever the function's variables stand, stopping at an RMS gradient of 1,
	 * with the direction counter reset first. Non-convergence is an error unless the function
	 * reports cancellation, and optimizer exceptions are rethrown unchecked, so run fails instead
	 * of returning half-refined results.
	 */
	private void optimizeSurface() {
		GradientOptimization go = new GradientOptimization(gaussFunction);
		go.setGradientRMSLimit(1);
		try {
			this.gaussFunction.directionCount = 0;
			go.run();
			if(!this.gaussFunction.isCancelled() && !go.isOptimizationConverged()) {
				throw new UnsupportedOperationException("[BUG] Optimization was not converged.");
			}
		} catch (GradientOptimization.GradientOptimizationException e) {
			throw new UnsupportedOperationException(e);
		}
	}
	
	/**
	 * Scores each sampled direction and keeps the smallest and largest value with its direction.
	 * PointsOnSphere yields (polar angle, longitude) pairs, turned here into unit vectors; angles
	 * (π/2, 0) give (1, 0, 0). Points with longitude above π are skipped, so only half of the
	 * sphere is scored.
	 */
	private void sampleSphere() {
		this.minArea = -1;
		this.maxArea = -1;
		PointsOnSphere pos = new PointsOnSphere(this.sampleCount);
		double[] tmp = this.gaussFunction.getVariables();
		while(pos.hasNext()) {
			double[] ang = pos.next();
			if(ang[1] > Math.PI) {
				continue;
			}
			
			tmp[0] =  Math.sin(ang[0]) * Math.cos(ang[1]);
			tmp[1] =  Math.sin(ang[0]) * Math.sin(ang[1]);
			tmp[2] =  Math.cos(ang[0]);
			
			
			this.gaussFunction.setVariables(tmp);
			double val = this.gaussFunction.getFunctionValue();
			
			// The -1 sentinel also makes the first scored value win both comparisons.
			if(this.minArea == -1 || val < this.minArea) {
				this.minArea = val;
				MolGeom.arrayCopy(tmp, minDirection);
			}
			if(this.maxArea == -1 || val > this.maxArea) {
				this.maxArea = val;
				MolGeom.arrayCopy(tmp, maxDirection);
			}
		}
	}

	/**
	 * Order matters: sampling supplies the start points for refinement, and extent and contact
	 * distance are read only after both directions are final. The function is left pointing at the
	 * minimal direction.
	 */
	public void run() {
		checkLicense2();
		this.gaussFunction.accurateMode = this.accurateMode;
		sampleSphere();

		if(this.accurateMode) {
			//Max
			this.gaussFunction.setSign(true);
			this.gaussFunction.setVariables(this.maxDirection);
			optimizeSurface();
			// Normalizing turns the refined vector into a unit direction like the sampled ones
			// before it is stored.
			MolGeom.normalize(this.gaussFunction.getVariables());
			MolGeom.arrayCopy(this.gaussFunction.getVariables(),this.maxDirection);
			// In accurate mode the areas are multiplied by getSign; sampled-only areas are
			// not.
			this.maxArea = this.gaussFunction.getFunctionValue() * this.gaussFunction.getSign();
			//Min
			this.gaussFunction.setSign(false);
			this.gaussFunction.setVariables(this.minDirection);
			optimizeSurface();
			MolGeom.normalize(this.gaussFunction.getVariables());
			MolGeom.arrayCopy(this.gaussFunction.getVariables(),this.minDirection);
			this.minArea = this.gaussFunction.getFunctionValue() * this.gaussFunction.getSign();
		}
		
		//Z
		this.gaussFunction.setVariables(this.maxDirection);
		this.maxZ = this.gaussFunction.maxProjectedExtent();
		this.maxRadius = this.gaussFunction.maxContactDistance();
		this.gaussFunction.setVariables(this.minDirection);
		this.minZ = this.gaussFunction.maxProjectedExtent();
		this.minRadius = this.gaussFunction.maxContactDistance();
	}

	public double getMaxZ() {
		return maxZ;
	}

	public double getMinZ() {
		return minZ;
	}

	public double getMaxRadius() {
		return maxRadius;
	}

	public double getMinRadius() {
		return minRadius;
	}
	
	/**
	 * Builds a single-colour line from start to end with an arrow head 0.8 long and 0.5 wide.
	 */
	static MPolyline createArrow(double[] start,double[] end,Color c) {
		MPoint p1 = new MPoint(start[0], start[1], start[2]);
		MPoint p2 = new MPoint(end[0], end[1], end[2]);
		MPolyline arrow = new MPolyline(p1,p2,c,c);
		arrow.setArrow(true);
		arrow.setArrowLength(MPolyline.HEAD, 0.8);
		arrow.setArrowWidth(MPolyline.HEAD, 0.5);
		return arrow;
	}
	
	/**
	 * Needs run first: for each direction it draws the projection into a document around the
	 * working molecule and adds an arrow from the atom centre along the direction, scaled to that
	 * direction's extent. A direction (0, 0, 2) with maxZ 5 becomes (0, 0, 1), then (0, 0, 5),
	 * then is shifted by the centre. The working molecule itself is returned.
	 */
	public Molecule getMoleculeWithCirclesAndVectors() {
		double[] org = MolGeom.getCenter(MolGeom.getCoordniates(this.molecule));
		MDocument doc = new MDocument(this.molecule);
		this.gaussFunction.setVariables(this.maxDirection);
		this.gaussFunction.drawProjection(doc,Color.YELLOW);
		double[] tmp = MolGeom.arrayCopy(this.maxDirection);
		MolGeom.normalize(tmp);
		MolGeom.mul(tmp,this.maxZ);
		MolGeom.plusVec(tmp, org, tmp);
		doc.addObject(createArrow(org, tmp, Color.YELLOW));
		this.gaussFunction.setVariables(this.minDirection);
		this.gaussFunction.drawProjection(doc,Color.GREEN);
		tmp = MolGeom.arrayCopy(this.minDirection);
		MolGeom.normalize(tmp);
		MolGeom.mul(tmp,this.minZ);
		MolGeom.plusVec(tmp, org, tmp);
		doc.addObject(createArrow(org, tmp, Color.GREEN));
		return this.molecule;
	}

	public void setAccurateMode(boolean b) {
		this.accurateMode = b;
	}

	public double getMaxArea() {
		return this.maxArea;
	}
	
	public double getMinArea() {
		return this.minArea;
	}
}
