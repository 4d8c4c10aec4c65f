/*
 * Stand-in for the force fields of the host's 3D cleaner and MMFF94 engine, which are not here.
 * One small force field (bond stretch, angle bend and non-bonded repulsion, in kcal/mol) serves
 * both; its energies are not those of the engines that it stands in for.
 */
package beldetia.calculations.clean;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.ConformerEquivalenceUtils;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import javax.vecmath.Vector3d;

public class ForceField implements GradientOptimization.FunctionToMinimize {

    private static final double BOND_K = 300;
    private static final double ANGLE_K = 50;
    private static final double REPULSION_K = 10;
    private static final double REPULSION_RANGE = 0.8;

    private final int n;
    private final int[][] bonds;
    private final double[] bondLengths;
    private final int[][] angles;
    private final int[][] pairs;
    private final double[] pairDistances;
    private final List<List<Integer>> neighbours = new ArrayList<>();
    private final boolean supported;
    private final double[] angleAt;

    private final double[] x;
    private final double[] gradient;
    private double energy;
    private long deadline = Long.MAX_VALUE;
    private MProgressMonitor monitor;

    public ForceField(Molecule mol) {
        IAtomContainer ac = mol.getContainer();
        n = ac.getAtomCount();
        x = new double[3 * n];
        gradient = new double[3 * n];
        boolean known = true;
        double[] cov = new double[n];
        double[] vdw = new double[n];
        angleAt = new double[n];
        for (int i = 0; i < n; i++) {
            int atno = mol.getAtom(i).getAtno();
            cov[i] = PeriodicSystem.getCovalentRadius(atno);
            vdw[i] = PeriodicSystem.getVanDerWaalsRadius(atno);
            known &= cov[i] > 0;
            neighbours.add(new ArrayList<>());
            angleAt[i] = bendAngle(ac.getAtom(i), ac);
        }
        supported = known;
        bonds = new int[ac.getBondCount()][];
        bondLengths = new double[bonds.length];
        for (int b = 0; b < bonds.length; b++) {
            IBond bond = ac.getBond(b);
            int i = bond.getBegin().getIndex();
            int j = bond.getEnd().getIndex();
            bonds[b] = new int[] {i, j};
            bondLengths[b] = (cov[i] + cov[j]) * (bond.isAromatic() ? 0.91
                : bond.getOrder() == IBond.Order.DOUBLE ? 0.87 : bond.getOrder() == IBond.Order.TRIPLE ? 0.78 : 1);
            neighbours.get(i).add(j);
            neighbours.get(j).add(i);
        }
        List<int[]> angleList = new ArrayList<>();
        for (int b = 0; b < n; b++) {
            List<Integer> nb = neighbours.get(b);
            for (int p = 0; p < nb.size(); p++) {
                for (int q = p + 1; q < nb.size(); q++) {
                    angleList.add(new int[] {nb.get(p), b, nb.get(q)});
                }
            }
        }
        angles = angleList.toArray(new int[0][]);
        List<int[]> pairList = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (!neighbours.get(i).contains(j) && !sharesNeighbour(i, j)) {
                    pairList.add(new int[] {i, j});
                }
            }
        }
        pairs = pairList.toArray(new int[0][]);
        pairDistances = new double[pairs.length];
        for (int p = 0; p < pairs.length; p++) {
            pairDistances[p] = REPULSION_RANGE * (vdw[pairs[p][0]] + vdw[pairs[p][1]]);
        }
    }

    /** The ideal bond angle at the atom: linear, trigonal or tetrahedral by its multiple bonds. */
    public static double bendAngle(IAtom atom, IAtomContainer ac) {
        int doubles = 0;
        boolean aromatic = false;
        for (IBond b : ac.getConnectedBondsList(atom)) {
            aromatic |= b.isAromatic();
            doubles += b.getOrder() == IBond.Order.DOUBLE ? 1 : b.getOrder() == IBond.Order.TRIPLE ? 2 : 0;
        }
        return Math.toRadians(doubles >= 2 ? 180 : doubles == 1 || aromatic ? 120 : 109.47);
    }

    private boolean sharesNeighbour(int i, int j) {
        for (int k : neighbours.get(i)) {
            if (neighbours.get(j).contains(k)) {
                return true;
            }
        }
        return false;
    }

    /** False when an element has no covalent radius to build bonds from. */
    public boolean isSupported() {
        return supported;
    }

    /** Stops a minimisation at the deadline (System.nanoTime) or when the monitor is cancelled. */
    public void setAbort(long deadline, MProgressMonitor monitor) {
        this.deadline = deadline;
        this.monitor = monitor;
    }

    public static double[] getCoordinates(Molecule mol) {
        double[][] c = ConformerEquivalenceUtils.getMolCoordinates(mol);
        int n = c.length;
        double[] v = new double[3 * n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(c[i], 0, v, 3 * i, 3);
        }
        return v;
    }

    public static void setCoordinates(Molecule mol, double[] v) {
        int n = v.length / 3;
        double[][] c = new double[n][];
        for (int i = 0; i < n; i++) {
            c[i] = new double[] {v[3 * i], v[3 * i + 1], v[3 * i + 2]};
        }
        ConformerEquivalenceUtils.setMolCoordinates(mol, c);
    }

    /**
     * Random starting coordinates: each fragment grown from one atom along its bonds, the new
     * neighbours of an atom placed at their bond lengths and ideal angles, turned about their bond
     * to the atom by a random angle.
     */
    public double[] embed(Random random) {
        double[] v = new double[3 * n];
        boolean[] placed = new boolean[n];
        int fragment = 0;
        for (int root = 0; root < n; root++) {
            if (placed[root]) {
                continue;
            }
            placed[root] = true;
            v[3 * root] = 8 * fragment++;
            ArrayDeque<Integer> queue = new ArrayDeque<>(List.of(root));
            while (!queue.isEmpty()) {
                int a = queue.poll();
                List<Vector3d> bonded = new ArrayList<>();
                List<Integer> added = new ArrayList<>();
                for (int b : neighbours.get(a)) {
                    if (placed[b]) {
                        bonded.add(new Vector3d(v[3 * b] - v[3 * a], v[3 * b + 1] - v[3 * a + 1], v[3 * b + 2] - v[3 * a + 2]));
                    } else {
                        added.add(b);
                    }
                }
                Vector3d[] d = directions(bonded, added.size(), angleAt[a], 2 * Math.PI * random.nextDouble(), false);
                for (int k = 0; k < d.length; k++) {
                    int b = added.get(k);
                    for (int c = 0; c < 3; c++) {
                        v[3 * b + c] = v[3 * a + c] + bondLength(a, b) * (c == 0 ? d[k].x : c == 1 ? d[k].y : d[k].z);
                    }
                    placed[b] = true;
                    queue.add(b);
                }
            }
        }
        return v;
    }

    /**
     * Unit directions for count new neighbours of an atom, given the vectors to its bonded ones:
     * about the axis pointing away from those, at the angle that the ideal bond angle theta gives,
     * turned about the axis by phase. Planar keeps them in the xy plane, for 2D molecules.
     */
    public static Vector3d[] directions(List<Vector3d> bonded, int count, double theta, double phase, boolean planar) {
        Vector3d axis = new Vector3d();
        Vector3d normal = new Vector3d();
        for (Vector3d u : bonded) {
            u.normalize();
            axis.sub(u);
        }
        int degree = bonded.size();
        if (degree == 2) {
            normal.cross(bonded.get(0), bonded.get(1));
        }
        Vector3d[] result = new Vector3d[count];
        int k = 0;
        if (count == 0) {
            return result;
        } else if (degree == 0) {
            result[k++] = new Vector3d(1, 0, 0);
            axis.set(-1, 0, 0);
            degree = 1;
        } else if (axis.length() < 1e-6) {
            axis = perpendicular(bonded.get(0), planar);
        }
        axis.normalize();
        double tilt = degree >= 3 || (degree == 2 && count == 1) ? 0
            : degree == 2 ? Math.acos(-1 / 3.0) / 2 : Math.PI - theta;
        Vector3d p = degree == 2 && !planar && normal.length() > 1e-6 ? normal : perpendicular(axis, planar);
        p.normalize();
        Vector3d q = new Vector3d();
        q.cross(axis, p);
        double step = degree == 1 && theta < Math.toRadians(115) ? 2 * Math.PI / 3 : Math.PI;
        for (int j = 0; k < count; k++, j++) {
            double phi = phase + j * step;
            result[k] = new Vector3d(axis);
            result[k].scale(Math.cos(tilt));
            result[k].scaleAdd(Math.sin(tilt) * Math.cos(phi), p, result[k]);
            result[k].scaleAdd(Math.sin(tilt) * Math.sin(phi), q, result[k]);
        }
        return result;
    }

    /** A unit vector perpendicular to v, in the xy plane when planar. */
    private static Vector3d perpendicular(Vector3d v, boolean planar) {
        Vector3d p = new Vector3d();
        p.cross(v, planar || Math.abs(v.z) < 0.9 ? new Vector3d(0, 0, 1) : new Vector3d(1, 0, 0));
        if (p.length() < 1e-6) {
            p.cross(v, new Vector3d(0, 1, 0));
        }
        p.normalize();
        return p;
    }

    private double bondLength(int a, int b) {
        for (int i = 0; i < bonds.length; i++) {
            if ((bonds[i][0] == a && bonds[i][1] == b) || (bonds[i][0] == b && bonds[i][1] == a)) {
                return bondLengths[i];
            }
        }
        return 0;
    }

    /** Minimises from the given coordinates, which are left at the minimum; returns the energy. */
    public double minimize(double[] start, double gradientRMSLimit)
            throws GradientOptimization.GradientOptimizationException {
        System.arraycopy(start, 0, x, 0, x.length);
        GradientOptimization go = new GradientOptimization(this);
        go.setGradientRMSLimit(gradientRMSLimit);
        go.run();
        System.arraycopy(x, 0, start, 0, x.length);
        return getFunctionValue();
    }

    /** A structure whose bonds all stand within 20% of their length and whose atoms do not clash. */
    public boolean isValid(double[] v) {
        for (int b = 0; b < bonds.length; b++) {
            if (Math.abs(distance(v, bonds[b][0], bonds[b][1]) - bondLengths[b]) > 0.2 * bondLengths[b]) {
                return false;
            }
        }
        for (int p = 0; p < pairs.length; p++) {
            if (distance(v, pairs[p][0], pairs[p][1]) < 0.5 * pairDistances[p]) {
                return false;
            }
        }
        return true;
    }

    static double distance(double[] v, int i, int j) {
        double dx = v[3 * i] - v[3 * j];
        double dy = v[3 * i + 1] - v[3 * j + 1];
        double dz = v[3 * i + 2] - v[3 * j + 2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public boolean setVariables(double[] v) {
        System.arraycopy(v, 0, x, 0, x.length);
        compute();
        return true;
    }

    @Override
    public double[] getVariables() {
        return x;
    }

    @Override
    public double getFunctionValue() {
        return energy;
    }

    @Override
    public double[] getFunctionGradient() {
        return gradient;
    }

    @Override
    public boolean isCancelled() {
        return System.nanoTime() > deadline || (monitor != null && monitor.isCanceled());
    }

    private void compute() {
        energy = 0;
        java.util.Arrays.fill(gradient, 0);
        for (int b = 0; b < bonds.length; b++) {
            stretch(bonds[b][0], bonds[b][1], bondLengths[b], BOND_K, false);
        }
        for (int p = 0; p < pairs.length; p++) {
            stretch(pairs[p][0], pairs[p][1], pairDistances[p], REPULSION_K, true);
        }
        for (int a = 0; a < angles.length; a++) {
            bend(angles[a][0], angles[a][1], angles[a][2], angleAt[angles[a][1]]);
        }
    }

    /** k (r - r0)^2, or only while r < r0 for a repulsion. */
    private void stretch(int i, int j, double r0, double k, boolean repulsion) {
        double r = distance(x, i, j);
        if ((repulsion && r >= r0) || r == 0) {
            return;
        }
        energy += k * (r - r0) * (r - r0);
        double f = 2 * k * (r - r0) / r;
        for (int c = 0; c < 3; c++) {
            double d = f * (x[3 * i + c] - x[3 * j + c]);
            gradient[3 * i + c] += d;
            gradient[3 * j + c] -= d;
        }
    }

    /** k (theta - theta0)^2 for the angle i-j-l at j. */
    private void bend(int i, int j, int l, double theta0) {
        double[] u = new double[3];
        double[] w = new double[3];
        for (int c = 0; c < 3; c++) {
            u[c] = x[3 * i + c] - x[3 * j + c];
            w[c] = x[3 * l + c] - x[3 * j + c];
        }
        double lu = Math.sqrt(u[0] * u[0] + u[1] * u[1] + u[2] * u[2]);
        double lw = Math.sqrt(w[0] * w[0] + w[1] * w[1] + w[2] * w[2]);
        if (lu == 0 || lw == 0) {
            return;
        }
        double cos = (u[0] * w[0] + u[1] * w[1] + u[2] * w[2]) / (lu * lw);
        cos = Math.max(-1, Math.min(1, cos));
        double theta = Math.acos(cos);
        energy += ANGLE_K * (theta - theta0) * (theta - theta0);
        double sin = Math.max(Math.sqrt(1 - cos * cos), 1e-8);
        double f = -2 * ANGLE_K * (theta - theta0) / sin;
        for (int c = 0; c < 3; c++) {
            double gi = f * (w[c] / (lu * lw) - cos * u[c] / (lu * lu));
            double gl = f * (u[c] / (lu * lw) - cos * w[c] / (lw * lw));
            gradient[3 * i + c] += gi;
            gradient[3 * l + c] += gl;
            gradient[3 * j + c] -= gi + gl;
        }
    }
}
