/*
 * Stand-in for the host's structure cleaner, which is not here. It reads the options as the
 * callers write them:
 *   c3 (or no c option) builds new 3D coordinates, c2 minimises the present ones;
 *   L{0..3} sets the gradient limit (1e-3 .. 1e-6);
 *   E stores the energy (kcal/mol of the stand-in ForceField) as the "Energy" property, or
 *     CLEAN3D_ABORTED / CLEAN3D_FAILED;
 *   [ca]{n}{n} searches up to n conformers from random starts, kept when their distances differ
 *     by more than [diversity]{d}, sorted by energy, stored in "Clean3DConformersDescriptor";
 *   [timelimit]{s} and a cancelled monitor abort; [prehydrogenize] adds hydrogens first.
 * Other options of the host's cleaner ([mmff94], [hyperfine], S{fine}) are accepted and change
 * nothing here.
 */
package beldetia.calculations.clean;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cleaner {

    public static final String DESCRIPTOR = "Clean3DConformersDescriptor";

    /** Random starts of a plain 3D build; a conformer search makes three per conformer asked. */
    private static final int BUILD_STARTS = 5;

    /** A search stops when this many starts in a row found no new conformer. */
    private static final int SATURATION = 30;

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
        double timelimit = option(options, "\\[timelimit\\]\\{([\\d.]+)\\}", 0);
        double diversity = option(options, "\\[diversity\\]\\{([\\d.]+)\\}", 0.1);
        double limit = Math.pow(10, -3 - option(options, "L\\{(\\d)\\}", 1));
        boolean keep = flags.contains("c2") && mol.getDim() == 3;

        ForceField ff = new ForceField(mol);
        ff.setAbort(timelimit > 0 ? System.nanoTime() + (long) (timelimit * 1e9) : Long.MAX_VALUE, pm);
        int starts = keep ? 1 : conformers > 0 ? 3 * conformers : BUILD_STARTS;
        if (pm != null) {
            pm.setMaximum(starts);
        }
        Random random = new Random(1);
        List<double[]> found = new ArrayList<>();
        List<Double> energies = new ArrayList<>();
        try {
            for (int s = 0, lastNew = 0; s < starts && s - lastNew <= SATURATION && ff.isSupported()
                    && !mol.isEmpty() && !ff.isCancelled(); s++) {
                double[] v = s == 0 && mol.getDim() > 0 ? ForceField.getCoordinates(mol) : ff.embed(random);
                if (s == 0 && mol.getDim() == 2) {
                    for (int i = 2; i < v.length; i += 3) {
                        v[i] = random.nextGaussian() * 0.3;
                    }
                }
                double e = ff.minimize(v, limit);
                if (pm != null) {
                    pm.setProgress(s + 1);
                }
                if (ff.isCancelled() || !ff.isValid(v)) {
                    continue;
                }
                int same = sameConformer(mol, found, v, diversity);
                if (same < 0) {
                    found.add(v);
                    energies.add(e);
                    lastNew = s;
                } else if (e < energies.get(same)) {
                    found.set(same, v);
                    energies.set(same, e);
                }
            }
        } catch (GradientOptimization.GradientOptimizationException ex) {
            found.clear();
        }
        if (ff.isCancelled() || found.isEmpty()) {
            if (storeEnergy) {
                mol.setProperty("Energy", ff.isCancelled() ? "CLEAN3D_ABORTED" : "CLEAN3D_FAILED");
            }
            return false;
        }
        Integer[] order = new Integer[found.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        java.util.Arrays.sort(order, (a, b) -> Double.compare(energies.get(a), energies.get(b)));
        ForceField.setCoordinates(mol, found.get(order[0]));
        if (storeEnergy) {
            mol.setProperty("Energy", format(energies.get(order[0])));
        }
        if (conformers > 0) {
            StringBuilder desc = new StringBuilder();
            for (int i = 0; i < Math.min(conformers, order.length); i++) {
                desc.append(i > 0 ? "\n" : "").append(format(energies.get(order[i])));
                for (double c : found.get(order[i])) {
                    desc.append(' ').append(format(c));
                }
            }
            mol.setProperty(DESCRIPTOR, desc.toString());
        }
        return true;
    }

    private static double option(String options, String regex, double otherwise) {
        Matcher m = Pattern.compile(regex).matcher(options);
        return m.find() ? Double.parseDouble(m.group(1)) : otherwise;
    }

    static String format(double d) {
        return String.format(Locale.US, "%.4f", d);
    }

    /**
     * The index of a found conformer whose heavy-atom distances differ from those of v by no more
     * than the diversity (root mean square), or -1.
     */
    private static int sameConformer(Molecule mol, List<double[]> found, double[] v, double diversity) {
        List<Integer> atoms = new ArrayList<>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() != 1) {
                atoms.add(i);
            }
        }
        if (atoms.size() < 2) {
            return found.isEmpty() ? -1 : 0;
        }
        for (int f = 0; f < found.size(); f++) {
            double sum = 0;
            int count = 0;
            for (int a = 0; a < atoms.size(); a++) {
                for (int b = a + 1; b < atoms.size(); b++) {
                    double d = ForceField.distance(v, atoms.get(a), atoms.get(b))
                        - ForceField.distance(found.get(f), atoms.get(a), atoms.get(b));
                    sum += d * d;
                    count++;
                }
            }
            if (Math.sqrt(sum / count) <= diversity) {
                return f;
            }
        }
        return -1;
    }
}
