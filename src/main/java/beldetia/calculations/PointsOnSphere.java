package beldetia.calculations;

import java.util.Iterator;

public class PointsOnSphere implements Iterator
{
	private int pointCount;
	private double coordinates[] = new double[2];
	private int index = 0;
	private double lastLongitude = 0;
	
	public PointsOnSphere(int n)
	{
		this.pointCount = n;
	}

	/** Returns true if the iteration has more elements. 
	 * (In other words, returns true if next would return an element rather
	 * than throwing an exception.) */
	public boolean hasNext()
	{
		return (this.index < this.pointCount);
	}
	
	/** Returns the next element in the iteration. */
	public double[] next()
	{
		// The index is spread evenly over y in [-1, 1] and turned into a polar angle. With n = 1
		// this divides by zero.
		double y = -1 + 2*(double)this.index/((double)this.pointCount-1);
		
		this.coordinates[0] = Math.acos(y);
		
		this.coordinates[1] = 0;
		
		// don't start and end at the pole:
		if ( (index != 0) && (index != (pointCount-1)) )
			this.coordinates[1] = (this.lastLongitude + 3.6/Math.sqrt(pointCount*(1-y*y))) % (2*Math.PI);
		
		this.lastLongitude = this.coordinates[1];
				
		this.index++;
		
		// Returns the same array on every call, so callers must copy it if they need to keep a
		// point.
		return this.coordinates;
	}
	
	/** Does nothing. */
	public void remove()
	{
		// do nothing
	}
}
