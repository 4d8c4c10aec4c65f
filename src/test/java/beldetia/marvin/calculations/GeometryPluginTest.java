/*
 * Checks GeometryPlugin end to end: the helper builds a plug-in from name=value parameters, run
 * feeds it a molecule and reads one result, and each test compares results with values recomputed
 * from coordinates, with known bounds or with exact error messages. Each plug-in run but the last
 * happens inside a try-with-resources over Licensed.handler(), a mocked static LicenseHandler. The
 * last run happens after it is closed and must fail with LicenseException.
 */
package beldetia.marvin.calculations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.Licensed;
import beldetia.TestMolecules;
import beldetia.calculations.Geometry;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

import java.util.Properties;

class GeometryPluginTest {

    /** A plug-in set up with the parameters (name=value), for the input coordinates by default. */
    static GeometryPlugin plugin(String... params) throws PluginException {
        Properties p = new Properties();
        p.setProperty("calcforleconformer", "never");
        // Each parameter is split at its first '=', so "atoms=1,2" gives key atoms and value 1,2,
        // and a parameter with no '=' makes substring throw. Parameters are set after
        // calcforleconformer, so one naming that key overrides the default.
        for (String s : params) {
            p.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        }
        GeometryPlugin plugin = new GeometryPlugin();
        plugin.setParameters(p);
        return plugin;
    }

    /**
     * Fails the test unless run reports success, then casts the result of the given type at index
     * 0 to Double, so a type with a non-Double result throws ClassCastException.
     */
    private static double run(GeometryPlugin plugin, Molecule mol, String type) throws PluginException {
        plugin.setMolecule(mol);
        assertTrue(plugin.run());
        return (Double) plugin.getResult(type, 0);
    }

    @Test
    void distanceAngleAndDihedralOfGivenAtoms() throws Exception {
        Molecule butane = TestMolecules.smiles3D("CCCC");
        try (MockedStatic<LicenseHandler> h = Licensed.handler()) {
            // Atom numbers in atoms are 1-based: 1,2 names atoms 0 and 1, the pair the expected
            // distance is measured between.
            GeometryPlugin plugin = plugin("type=distance,angle,dihedral", "atoms=1,2");
            assertEquals(butane.getAtom(0).getLocation().distance(butane.getAtom(1).getLocation()),
                run(plugin, butane, "distance"), 1e-9);
            // Angle and dihedral are read after the run by keys of atom numbers, and the angle is
            // allowed 3 degrees either side of 113.
            assertEquals(113, (Double) plugin.getResult("angle", "1,2,3"), 3);
            double dihedral = (Double) plugin.getResult("dihedral", "1,2,3,4");
            // Only the magnitude is checked, so the sign of the torsion does not matter.
            assertTrue(Math.abs(dihedral) > 50 && Math.abs(dihedral) <= 180, "dihedral " + dihedral);
        }
    }

    @Test
    void distancesFollowTheCleanedStructure() {
        Molecule stretched = TestMolecules.smiles3D("CCCC");
        // Doubling every x coordinate stretches the bonds, so the assertion below only holds if
        // distance() measures the cleaned lowest-energy structure rather than the stretched input.
        for (int i = 0; i < stretched.getAtomCount(); i++) {
            stretched.getAtom(i).setX(2 * stretched.getAtom(i).getX());
        }
        Geometry geometry = new Geometry();
        geometry.setMolecule(stretched);
        geometry.stericHindrance(0);
        assertTrue(geometry.calculateLowestEnergyConformer());
        Molecule cleaned = geometry.get3DMolecule();
        assertEquals(cleaned.getAtom(0).getLocation().distance(cleaned.getAtom(1).getLocation()),
            geometry.distance(0, 1), 1e-9);
    }

    @Test
    void hydrogenBondCountOfAStructure() throws Exception {
        try (MockedStatic<LicenseHandler> h = Licensed.handler()) {
            // The first conformer of a search run with hbonds=true is handed to the plug-in.
            Molecule bonded = ConformerPluginTest.run(TestMolecules.smiles("O=Cc1ccccc1O"), "hbonds=true").getConformer(0);
            GeometryPlugin plugin = plugin();
            plugin.setCalculateHBondCount(true);
            plugin.setMolecule(bonded);
            assertTrue(plugin.run());
            assertEquals(1, plugin.getHBondCount());
            // 0 and 8 are 0-based positions in the SMILES: the carbonyl oxygen and the hydroxyl
            // oxygen on the ring.
            assertArrayEquals(new int[] {0, 8}, plugin.getADCouple(0));
        }
    }

    @Test
    void hindranceOfEveryAtomIsCarriedAsAtomLabels() throws Exception {
        try (MockedStatic<LicenseHandler> h = Licensed.handler()) {
            GeometryPlugin plugin = plugin("type=hindrance");
            plugin.setMolecule(TestMolecules.smiles3D("CC(C)(C)O"));
            plugin.run();
            Molecule[] result = plugin.getResultMolecules();
            assertEquals(1, result.length);
            // The input has five heavy atoms, so a count of 5 means the result molecule holds no
            // explicit hydrogens.
            assertEquals(5, result[0].getAtomCount());
            for (int i = 0; i < 5; i++) {
                // Each atom's extra label must equal the string form of that atom's hindrance
                // result.
                assertEquals(plugin.getResultAsString("hindrance", i, plugin.getResult("hindrance", i)),
                    result[0].getAtom(i).getExtraLabel());
            }
            // The crowded central carbon is more hindered than a methyl carbon.
            assertTrue(plugin.getStericHindrance(1) > plugin.getStericHindrance(0));
        }
    }

    @Test
    void projectionsSampledAndOptimized() throws Exception {
        Molecule m = TestMolecules.smiles3D("CC(C)Cc1ccc(cc1)C(C)C(=O)O");
        try (MockedStatic<LicenseHandler> h = Licensed.handler()) {
            double[] sampled = null;
            // The run with false goes first, and its results stay in sampled so that the optimized
            // run can be compared against them.
            for (String accurate : new String[] {"false", "true"}) {
                GeometryPlugin plugin = plugin("type=minimalprojectionarea,maximalprojectionarea,"
                    + "minimalprojectionradius,maximalprojectionradius,minz,maxz", "optimizeprojection=" + accurate);
                double[] r = new double[6];
                r[0] = run(plugin, m, "minimalprojectionarea");
                for (int i = 1; i < 6; i++) {
                    // Results 1 to 5 are read in getResultTypes order, which has to match the
                    // order in the type parameter: r[1] is then the maximal area and r[4] and r[5]
                    // are minz and maxz.
                    r[i] = (Double) plugin.getResult(plugin.getResultTypes()[i], 0);
                }
                assertTrue(0 < r[0] && r[0] < r[1] && 0 < r[2] && r[2] <= r[3] && r[4] > 0 && r[5] > 0);
                if (sampled != null) {
                    // The optimization starts from the sampled extremes and improves on them.
                    assertTrue(r[0] <= sampled[0] + 1e-6 && r[1] >= sampled[1] - 1e-6);
                }
                sampled = r;
                // The result molecule is expected to carry one property for each of the six
                // requested result types.
                assertEquals(6, plugin.getResultMolecule().getPropertyCount());
            }
        }
    }

    @Test
    void volumeOfMethaneIsItsAtomSpheresLessTheirBondOverlaps() throws Exception {
        try (MockedStatic<LicenseHandler> h = Licensed.handler()) {
            // The volume must lie strictly between 20.58 and 20.58 + 4 × 7.24 = 49.54.
            double volume = run(plugin("type=volume"), TestMolecules.smiles3D("C"), "volume");
            assertTrue(volume > 20.58 && volume < 20.58 + 4 * 7.24, "volume " + volume);
        }
    }

    @Test
    void refusedInputAndParameters() throws Exception {
        try (MockedStatic<LicenseHandler> h = Licensed.handler()) {
            // atoms=0,2 is refused while the parameters are set, because atom numbers start at 1.
            assertEquals("Atoms are not set properly.",
                assertThrows(PluginException.class, () -> plugin("type=distance", "atoms=0,2")).getMessage());
            GeometryPlugin plugin = plugin("type=distance");
            plugin.setMolecule(TestMolecules.smiles3D("CCO"));
            plugin.run();
            // A distance without atoms passes setup and run and is refused only when its result is
            // read.
            assertEquals("Atoms are not set properly for distance calculation.",
                assertThrows(PluginException.class, () -> plugin.getResult("distance", 0)).getMessage());
            // area is not an accepted type, so setting the parameters throws.
            assertThrows(PluginException.class, () -> plugin("type=area"));
            assertEquals("Calculation result is not defined for molecules with multiple fragments.",
                assertThrows(PluginException.class, () -> plugin.setMolecule(TestMolecules.smiles3D("CC.O"))).getMessage());
            // A molecule from plain SMILES, without 3D coordinates, is accepted by setMolecule but
            // makes run throw.
            plugin.setMolecule(TestMolecules.smiles("CCO"));
            assertThrows(PluginException.class, plugin::run);
        }
        // The mocked handler is closed here, so run throws LicenseException, while setMolecule
        // still succeeds.
        GeometryPlugin plugin = plugin("type=volume");
        plugin.setMolecule(TestMolecules.smiles3D("CCO"));
        assertThrows(LicenseException.class, plugin::run);
    }
}
