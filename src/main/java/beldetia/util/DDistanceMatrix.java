/*
 * Stores symmetric pairwise distances with a zero diagonal as a packed lower triangle, so either
 * argument order reaches the same slot.
 */
package beldetia.util;

public class DDistanceMatrix {

    private double distances[];
    private int size;

    public DDistanceMatrix(int size) {
        this.size = size;
        // Only pairs whose row exceeds the column are stored, so size 4 gives 6 slots.
        distances = new double[size * (size - 1) / 2];
    }

    public void setDistance(int from, int to, double value) {
        // Diagonal writes are ignored; pairs with the row below the column are swapped first.
        if (from == 0 || from <= to) {
            if (to == 0 || from >= to)
                return;
            setDistance(to, from, value);
            return;
        } else {
            // Row i starts at slot i*(i-1)/2, so (3,1) lands in slot 3+1=4.
            distances[from * (from - 1) / 2 + to] = value;
            return;
        }
    }

    public double getDistance(int from, int to) {
        if (from == to)
            return 0.0D;
        if (from > to)
            return distances[from * (from - 1) / 2 + to];
        else
            return getDistance(to, from);
    }

    public int length() {
        return size;
    }

    public double getMaxDistance()
    {
        // Starting at zero means negative distances never count, and an empty matrix returns 0.
        double maxDist = 0.0D;
        for(int i = 0; i < distances.length; i++)
            if(maxDist < distances[i])
                maxDist = distances[i];
        return maxDist;
    }

    public int[] getMaxDistancePos()
    {
        double maxDist = 0;
        int mi = 0, mj = 0;
        for(int i = 1; i < size; i++)
            for(int j = 0; j < i; j++) {
                // Strict comparison keeps the first maximum in scan order; with no positive
                // distance the result stays {0,0}.
                if(maxDist < getDistance(i,j)) {
                    maxDist = getDistance(i, j);
                    mi = i;
                    mj = j;
                }
            }
        return new int[]{mi,mj};
    }
}
