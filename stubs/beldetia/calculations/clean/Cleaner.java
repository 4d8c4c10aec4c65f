/*
 * Stand-in for the host's structure cleaner, which is not here. It hands on to OpenChemLib's
 * ConformerGenerator for the 3D structures and minimises each with the MMFF94 stand-in: no Dreiding
 * force field is served, so its energies are MMFF94 energies. It reads the options as the callers
 * write them:
 *   c3 (or no c option) builds new 3D coordinates, c2 minimises the present ones;
 *   L{0..3} sets the gradient limit (1e-3 .. 1e-6);
 *   E stores the MMFF94 energy (kcal/mol) as the "Energy" property, or CLEAN3D_ABORTED /
 *     CLEAN3D_FAILED;
 *   [ca]{n}{n} searches up to n conformers, kept when their distances differ by more than
 *     [diversity]{d}, sorted by energy, stored in "Clean3DConformersDescriptor";
 *   S{fine} searches the same structures as [ca], up to 100, and keeps the lowest, without the
 *     descriptor;
 *   [timelimit]{s} and a cancelled monitor abort; [prehydrogenize] adds hydrogens first.
 * Other options of the host's cleaner ([mmff94], [hyperfine]) are accepted and change nothing here.
 */
package beldetia.calculations.clean;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.GeomCalc;
import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.struc.ConformerEquivalenceUtils;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import com.actelion.research.calc.ThreadMaster;
import com.actelion.research.chem.StereoMolecule;
import org.openmolecules.chem.conf.gen.ConformerGenerator;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cleaner {

    public static final String DESCRIPTOR = "Clean3DConformersDescriptor";

    private Cleaner() {
    }

    public static boolean clean(Molecule mol, int dim, String options) {
        return clean(mol, dim, options, null);
    }

    /** Cleans in 3D, the dimension that every caller asks for; false when no structure was made. */
    public static boolean clean(Molecule mol, int dim, String options, MProgressMonitor pm) {
        String flags = options.replaceAll("\\[[^\\]]*\\]|\\{[^}]*\\}", "");
        boolean storeEnergy = flags.contains("E");
        if (options.contains("[prehydrogenize]")) {
            Hydrogenize.addHAtoms(mol);
        }
        int conformers = (int) option(options, "\\[ca\\]\\{(\\d+)\\}", 0);
        int searched = options.contains("S{fine}") ? 100 : conformers;
        double timelimit = option(options, "\\[timelimit\\]\\{([\\d.]+)\\}", 0);
        double diversity = option(options, "\\[diversity\\]\\{([\\d.]+)\\}", 0.1);
        double limit = Math.pow(10, -3 - option(options, "L\\{(\\d)\\}", 1));
        boolean keep = flags.contains("c2") && mol.getDim() == 3;
        long deadline = timelimit > 0 ? System.nanoTime() + (long) (timelimit * 1e9) : Long.MAX_VALUE;
        ThreadMaster cancelled = () -> System.nanoTime() > deadline || (pm != null && pm.isCanceled());

        // The structures are built for a copy whose hydrogens are all explicit.
        Molecule h = mol.cloneMolecule();
        Hydrogenize.addHAtoms(h);
        int[] index = new int[h.getAtomCount()];
        StereoMolecule copy = MMFF94.copy(h, index);
        ConformerGenerator generator = new ConformerGenerator(1, false);
        generator.setThreadMaster(cancelled);
        StereoMolecule conformer = mol.isEmpty() || cancelled.threadMustDie() ? null : keep ? copy
            : generator.initializeConformers(copy) ? generator.getNextConformerAsMolecule(null) : null;
        if (pm != null) {
            pm.setMaximum(Math.max(searched, 1));
        }
        List<double[][]> found = new ArrayList<>();
        List<double[]> distances = new ArrayList<>();
        List<Double> energies = new ArrayList<>();
        MMFF94 mmff94 = new MMFF94();
        try {
            for (int s = 0; conformer != null && !cancelled.threadMustDie(); s++) {
                MMFF94.setCoordinates(h, conformer, index);
                if (!mmff94.init(h)) {
                    break;
                }
                if (!keep) {
                    turnHydrogens(h, mmff94);
                }
                mmff94.setGradientRMSLimit(limit);
                mmff94.optimize();
                double e = mmff94.getEnergy();
                double[][] c = Arrays.copyOf(ConformerEquivalenceUtils.getMolCoordinates(h), mol.getAtomCount());
                double[] d = distances(mol, c);
                int same = sameConformer(distances, d, diversity);
                if (same < 0) {
                    found.add(c);
                    distances.add(d);
                    energies.add(e);
                } else if (e < energies.get(same)) {
                    found.set(same, c);
                    distances.set(same, d);
                    energies.set(same, e);
                }
                if (pm != null) {
                    pm.setProgress(s + 1);
                }
                conformer = s + 1 < searched ? generator.getNextConformerAsMolecule(null) : null;
            }
        } catch (GradientOptimization.GradientOptimizationException ex) {
            found.clear();
        }
        if (cancelled.threadMustDie() || found.isEmpty()) {
            if (storeEnergy) {
                mol.setProperty("Energy", cancelled.threadMustDie() ? "CLEAN3D_ABORTED" : "CLEAN3D_FAILED");
            }
            return false;
        }
        Integer[] order = new Integer[found.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> Double.compare(energies.get(a), energies.get(b)));
        ConformerEquivalenceUtils.setMolCoordinates(mol, found.get(order[0]));
        if (storeEnergy) {
            mol.setProperty("Energy", format(energies.get(order[0])));
        }
        if (conformers > 0) {
            StringBuilder desc = new StringBuilder();
            for (int i = 0; i < Math.min(conformers, order.length); i++) {
                desc.append(i > 0 ? "\n" : "").append(format(energies.get(order[i])));
                for (double[] atom : found.get(order[i])) {
                    for (double x : atom) {
                        desc.append(' ').append(format(x));
                    }
                }
            }
            mol.setProperty(DESCRIPTOR, desc.toString());
        }
        return true;
    }

    /**
     * Turns the hydrogens of each N or O that has one heavy neighbour about the bond to it, in
     * steps of 60 degrees, to the turn of lowest MMFF94 energy: the conformer generator leaves
     * them in one position, which may miss a hydrogen bond. The MMFF94 stand-in is left set up
     * for the turned structure.
     */
    private static void turnHydrogens(Molecule h, MMFF94 mmff94) {
        IAtomContainer ac = h.getContainer();
        for (int x = 0; x < h.getAtomCount(); x++) {
            List<Integer> heavy = new ArrayList<>();
            List<Integer> hydrogens = new ArrayList<>();
            for (IAtom nb : ac.getConnectedAtomsList(ac.getAtom(x))) {
                (h.getAtom(nb.getIndex()).getAtno() == 1 ? hydrogens : heavy).add(nb.getIndex());
            }
            int atno = h.getAtom(x).getAtno();
            if ((atno != 7 && atno != 8) || heavy.size() != 1 || hydrogens.isEmpty()) {
                continue;
            }
            double[][] c = ConformerEquivalenceUtils.getMolCoordinates(h);
            double[][] points = new double[hydrogens.size()][];
            for (int k = 0; k < points.length; k++) {
                points[k] = c[hydrogens.get(k)];
            }
            double[] axis = new double[3];
            MolGeom.minusVec(c[x], c[heavy.get(0)], axis);
            double best = Double.MAX_VALUE;
            double[][] turned = points;
            for (int step = 0; step < 6; step++) {
                double[][] p = MolGeom.rot(points, step * Math.PI / 3, c[x][0], c[x][1], c[x][2], axis[0], axis[1], axis[2]);
                for (int k = 0; k < p.length; k++) {
                    c[hydrogens.get(k)] = p[k];
                }
                ConformerEquivalenceUtils.setMolCoordinates(h, c);
                mmff94.init(h);
                if (mmff94.getEnergy() < best) {
                    best = mmff94.getEnergy();
                    turned = p;
                }
            }
            for (int k = 0; k < turned.length; k++) {
                c[hydrogens.get(k)] = turned[k];
            }
            ConformerEquivalenceUtils.setMolCoordinates(h, c);
            mmff94.init(h);
        }
    }

    private static double option(String options, String regex, double otherwise) {
        Matcher m = Pattern.compile(regex).matcher(options);
        return m.find() ? Double.parseDouble(m.group(1)) : otherwise;
    }

    static String format(double d) {
        return String.format(Locale.US, "%.4f", d);
    }

    /** The heavy-atom distances, sorted: alike for structures that differ by a symmetry of the molecule only. */
    private static double[] distances(Molecule mol, double[][] c) {
        List<Integer> atoms = new ArrayList<>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() != 1) {
                atoms.add(i);
            }
        }
        double[] d = new double[atoms.size() * (atoms.size() - 1) / 2];
        int k = 0;
        for (int a = 0; a < atoms.size(); a++) {
            for (int b = a + 1; b < atoms.size(); b++) {
                d[k++] = GeomCalc.distance(c[atoms.get(a)], c[atoms.get(b)]);
            }
        }
        Arrays.sort(d);
        return d;
    }

    /**
     * The index of a found conformer whose sorted distances differ from these by no more than the
     * diversity (root mean square), or -1.
     */
    private static int sameConformer(List<double[]> found, double[] distances, double diversity) {
        for (int f = 0; f < found.size(); f++) {
            double sum = 0;
            for (int k = 0; k < distances.length; k++) {
                double d = distances[k] - found.get(f)[k];
                sum += d * d;
            }
            if (distances.length == 0 || Math.sqrt(sum / distances.length) <= diversity) {
                return f;
            }
        }
        return -1;
    }
}
