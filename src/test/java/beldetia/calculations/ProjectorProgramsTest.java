/*
 * Tests the projection programs MoleculeProjector and MPOptimizer in two ways: through their main
 * methods, capturing the SD output and the area report on standard error, and through their
 * objects on small cleaned molecules. The main-method checks expect the example file to give two
 * molecules, each yielding three SD records of which two carry the projection area and radius
 * fields.
 */
package beldetia.calculations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.TestMolecules;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ProjectorProgramsTest {

    private static final String FILE = "examples/molecules.sdf";

    /** The areas printed on standard error: per molecule original, minimal, maximal. */
    private static List<Double> areas(String err) {
        List<Double> areas = new ArrayList<>();
        // Only digits and dots are captured after "Area:" and its spaces, so each value parses as
        // a plain non-negative decimal.
        Matcher m = Pattern.compile("Area: +([\\d.]+)").matcher(err);
        while (m.find()) {
            areas.add(Double.parseDouble(m.group(1)));
        }
        return areas;
    }

    private static void assertProjections(String[] output, int molecules) {
        // Splitting on the record separator gives one piece more than there are separators, hence
        // the minus one; three records per molecule are expected, and two per molecule carry each
        // projection field.
        assertEquals(3 * molecules, output[0].split("\\$\\$\\$\\$").length - 1);
        assertEquals(2 * molecules, output[0].split("> <projectionarea>").length - 1);
        assertEquals(2 * molecules, output[0].split("> <projectionradius>").length - 1);
        List<Double> areas = areas(output[1]);
        assertEquals(3 * molecules, areas.size());
        // The areas come in triples in the order original, minimal, maximal, so each original must
        // lie between its minimum and its maximum.
        for (int i = 0; i < areas.size(); i += 3) {
            assertTrue(areas.get(i + 1) <= areas.get(i) && areas.get(i) <= areas.get(i + 2), areas.toString());
        }
    }

    @Test
    void moleculeProjectorPrintsProjectionsOfEachMoleculeAndGoesOnAfterAMissingFile() {
        // The missing file must be named on standard error without ending the run, so the example
        // file's two molecules still give their projections.
        String[] output = TestMolecules.capture(() -> MoleculeProjector.main(new String[] {"missing.sdf", FILE}));
        assertTrue(output[1].contains("missing.sdf"));
        assertProjections(output, 2);
    }

    @Test
    void mpOptimizerReadsStandardInput() throws Exception {
        InputStream in = System.in;
        // The file stands in for standard input when the argument is "-"; the old stream is put
        // back in finally so later tests read the real input.
        System.setIn(new ByteArrayInputStream(Files.readAllBytes(Paths.get(FILE))));
        try {
            assertProjections(TestMolecules.capture(() -> MPOptimizer.main(new String[] {"-"})), 2);
        } finally {
            System.setIn(in);
        }
    }

    @Test
    void flatMoleculeHasItsLargestAreaFaceOnAndItsSmallestEdgeOn() {
        Molecule ring = TestMolecules.smiles3D("c1ccccc1");
        MoleculeProjector faceOn = new MoleculeProjector(ring);
        double original = faceOn.getOriginalArea();
        assertTrue(faceOn.getMinArea() <= original && original <= faceOn.getMaxArea());
        // The maximal projection lies face-on in the XY plane; seen edge-on the ring is narrower.
        MoleculeProjector turned = new MoleculeProjector(faceOn.getMaxMolecule());
        // Projecting the maximal-area molecule again must give that area back as its original one,
        // within 0.5.
        assertEquals(faceOn.getMaxArea(), turned.getOriginalArea(), 0.5);
        // The factor 0.7 asks that the edge-on projection be clearly smaller than the face-on one,
        // not just slightly.
        assertTrue(turned.getMinArea() < 0.7 * turned.getMaxArea());
    }

    @Test
    void enclosingRadiusOfAPairWhoseLeftAtomIsHigher() {
        Molecule m = TestMolecules.smiles("CCC");
        // Atom 2 lies 1.2 right of and 1 below atom 1, a centre distance of hypot(1.2, 1) ≈ 1.562;
        // adding 1.7 on each outer side and halving gives (1.562 + 3.4) / 2 ≈ 2.481.
        double[][] xy = {{0, 11}, {1.2, 10}, {0.6, 11.2}};
        for (int i = 0; i < 3; i++) {
            m.getAtom(i).setX(xy[i][0]);
            m.getAtom(i).setY(xy[i][1]);
        }
        // The circle through the outer sides of atoms 1 and 2 holds atom 3 as well.
        assertEquals((Math.hypot(1.2, 1) + 2 * 1.7) / 2, new MoleculeProjector(m).getOriginalRadius(), 1e-6);
    }

    @Test
    void optimizerResultsFollowANewMoleculeAndScaledRadii() {
        Molecule a = TestMolecules.smiles3D("CCO");
        Molecule b = TestMolecules.smiles3D("CCCCO");
        MPOptimizer fresh = new MPOptimizer(b);
        MPOptimizer reset = new MPOptimizer(a);
        // reset first runs on another molecule and then switches, and unset gets its molecule
        // through setM after the no-argument constructor; both must match a fresh optimizer on b,
        // so no result of the first molecule may remain.
        reset.run();
        reset.setMolecule(b);
        MPOptimizer unset = new MPOptimizer();
        unset.setM(b);
        unset.run();
        for (MPOptimizer opt : new MPOptimizer[] {reset, unset}) {
            assertEquals(fresh.getRadius(), opt.getRadius(), 1e-9);
            assertEquals(fresh.getMinimalArea(), opt.getMinimalArea(), 1e-9);
            assertEquals(fresh.getMaximalRadius(), opt.getMaximalRadius(), 1e-9);
        }
        MPOptimizer scaled = new MPOptimizer(b);
        // Doubling the atom radii must raise both the radius and the maximal radius by more than
        // one unit.
        scaled.scaleRadii(2);
        assertTrue(scaled.getRadius() > fresh.getRadius() + 1, scaled.getRadius() + " " + fresh.getRadius());
        assertTrue(scaled.getMaximalRadius() > fresh.getMaximalRadius() + 1);
    }

    @Test
    void projectorRefusesSeveralFragments() {
        // The dot in the SMILES gives two fragments, which the constructor must reject.
        assertThrows(UnsupportedOperationException.class, () -> new MoleculeProjector(TestMolecules.smiles3D("CC.O")));
    }
}
