/*
 * Estimates the area covered by the atoms' van der Waals discs in the XY plane by drawing random
 * points in a bounding box and counting those inside any disc. Radii come from the periodic table
 * by atomic number and are built on first use; the area estimate is cached until setM supplies a
 * new molecule.
 */
package beldetia.calculations;

import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.Random;

/**
 * <p>
 * This class estimates the projection area of a molecule on the XY plane
 * with a Monte-Carlo method.
 * </p>
 *
 */
public class ProjectionArea
{
	
	private Molecule molecule = null;
	private double[] radii = null;
	private double area = 0.0;
	private boolean areaCached = false;
	/**
	 * Stop threshold: sampling ends once two successive estimates differ by no more than this.
	 */
	private double accuracy = 0.0001;

	
	
	ProjectionArea(Molecule mol)
	{
		this.molecule = mol;
		this.radii = this.getRadii();
	}
		
	/**
	 * Estimates the projection area calculated with Monte-Carlo method.
	 * @return Estimated projection area
	 */
	private double estimateArea()
	{
		double area = 0.0;
		
		// Bounds start at zero, so the box always spans the origin as well as the extent of every
		// disc.
		double[][] minmax = new double[2][2];
				
		for ( int i = 0; i < molecule.getAtomCount(); i++ )
		{
			if ( (molecule.getAtom(i).getX() - radii[i]) < minmax[0][0] )
				minmax[0][0] = molecule.getAtom(i).getX() - radii[i];
			if ( (molecule.getAtom(i).getX() + radii[i]) > minmax[0][1] )
				minmax[0][1] = molecule.getAtom(i).getX() + radii[i];
			if ( (molecule.getAtom(i).getY() - radii[i]) < minmax[1][0] )
				minmax[1][0] = molecule.getAtom(i).getY() - radii[i];
			if ( (molecule.getAtom(i).getY() + radii[i]) > minmax[1][1] )
				minmax[1][1] = molecule.getAtom(i).getY() + radii[i];								
		}
		
		// bbox equals w * h; the hit fraction times bbox is the estimate.
		double bbox = (minmax[0][1]-minmax[0][0])*(minmax[1][1]-minmax[1][0]);
		
		double w = minmax[0][1] - minmax[0][0];
		double h = minmax[1][1] - minmax[1][0];
		
		long in = 0;
		int cycle = 10000;
		double mcarea = area;
		
		long total = 0;
		
		// random generator with initial seed:
		Random r = new Random(12345678);
			
		// A fixed seed gives the same estimate for the same molecule each time. The first round
		// draws half a cycle (5000 points), later rounds 10000, and hits and totals accumulate
		// across rounds. With bbox 100, 1500 hits of 5000 give 30.0, then 4530 of 15000 give 30.2;
		// the change of 0.2 keeps sampling.
		do
		{
			// The first comparison is against 0, so a molecule with no hits, or no atoms, stops
			// after one round at 0.
			area = mcarea;
			int localCycle = cycle;
			if ( total < cycle )
				localCycle = localCycle / 2;
			
			for ( int k = 0; k < localCycle; k++ )
			{
				total++;
								
				double rand = r.nextDouble();
				double x = minmax[0][0] + rand*w;
				
				rand = r.nextDouble();
				double y = minmax[1][0] + rand*h;
				
				// is it in any circles:
								
				for ( int i = 0; i < molecule.getAtomCount(); i++ )
				{
					double cx = molecule.getAtom(i).getX();
					double cy = molecule.getAtom(i).getY();
										
					// The break counts a point once even where discs overlap.
					if ( Math.sqrt((x-cx)*(x-cx) + (y-cy)*(y-cy)) < radii[i] )
					{
						in++;
						break;
					}
					
				}
				
			}
			
			mcarea = bbox * in/(double)total;
			
		}
		while ( Math.abs(mcarea - area) > this.accuracy );
		
		this.areaCached = true;
		
		return mcarea;
	}
	
	private Object resolveName(String name)
	{
		Object rv = null;
		
		
		
		return rv;
	}

	/**
	 * Gets vdW radii of molecule.
	 * @return vdW radii of molecule.
	 */
	public double[] getRadii()
	{
		// Null without a molecule; otherwise the array is built once and reused.
		if ( molecule == null )
			return null;
		
		if ( radii == null )
		{
			radii = new double[molecule.getAtomCount()];
			for ( int i = 0; i < radii.length; i++ )
				radii[i] = PeriodicSystem.getVanDerWaalsRadius(molecule.getAtom(i).getAtno());
		}
		
		return radii;
	}
	
	/**
	 * Gets projection area.
	 * @return Projection area of molecule.
	 */
	public double getArea()
	{
		if ( !areaCached )
			area = estimateArea();
		
		return area;
	}

	public Molecule getM()
	{
		return molecule;
	}

	public void setM(Molecule mol)
	{
		this.molecule = mol;
		// Only the area cache is cleared; the next getArea samples again.
		this.areaCached = false;
	}

	public double getAccuracy()
	{
		return accuracy;
	}

	public void setAccuracy(double accuracy)
	{
		this.accuracy = accuracy;
	}
}
