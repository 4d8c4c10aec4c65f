/*
 * Tests ConformerPlugin's conformer search, lowest-energy conformer, validity check, hydrogen-bond
 * results and warnings, each inside Licensed.handler so the licence check passes. Parameters are
 * written as name=value strings that params turns into Properties; run applies them, sets the
 * molecule and runs the plug-in, in that order. ConformerPluginOutputTest and DisplayTest reuse
 * params, and ConformerPluginOutputTest also reuses run.
 */
package beldetia.marvin.calculations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import beldetia.Licensed;
import beldetia.TestMolecules;
import beldetia.common.util.GeomCalc;
import beldetia.common.util.MProgressMonitor;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.struc.ConformerEquivalenceUtils;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

import java.util.Properties;

class ConformerPluginTest {

    static Properties params(String... params) {
        Properties p = new Properties();
        for (String s : params) {
            // Splits at the first equals sign, so a value may itself hold '='; a string without
            // one makes indexOf return -1 and substring throw.
            p.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        }
        return p;
    }

    /** The plug-in set up with the parameters (name=value) and run on the molecule. */
    static ConformerPlugin run(Molecule mol, String... params) throws PluginException {
        ConformerPlugin plugin = new ConformerPlugin();
        plugin.setParameters(params(params));
        plugin.setMolecule(mol);
        plugin.run();
        return plugin;
    }

    private static void assertBondsNearCovalentRadii(Molecule m) {
        assertEquals(3, m.getDim());
        for (int b = 0; b < m.getBondCount(); b++) {
            MolBond bond = m.getBond(b);
            double sum = PeriodicSystem.getCovalentRadius(bond.getAtom1().getAtno())
                + PeriodicSystem.getCovalentRadius(bond.getAtom2().getAtno());
            // Each bond length must lie within a quarter of the sum of its atoms' covalent radii;
            // if the radii sum to 1.5, lengths from 1.125 to 1.875 pass.
            assertEquals(sum, bond.getLength(), 0.25 * sum);
        }
    }

    @Test
    void conformersAreDistinct3DStructuresInOrderOfEnergy() throws Exception {
        try (MockedStatic<LicenseHandler> h = Licensed.handler()) {
            // prehydrogenize adds the hydrogens before the search, so each structure has all 22
            // atoms of C7H14O: 8 heavy atoms and 14 hydrogens.
            ConformerPlugin plugin = run(TestMolecules.smiles("C1CCCCC1CO"), "type=structures,count",
                "maxconformers=6", "prehydrogenize=true");
            int count = plugin.getConformerCount();
            assertTrue(count > 1 && count <= 6, "count " + count);
            assertEquals(count, plugin.getResult("count", 0));
            Molecule[] conformers = (Molecule[]) plugin.getResult("structures", 0);
            for (int i = 0; i < count; i++) {
                assertBondsNearCovalentRadii(conformers[i]);
                assertEquals(Double.parseDouble(conformers[i].getProperty("Energy")), plugin.getEnergy(i));
                // Energies must rise strictly from one conformer to the next, so the first is the
                // lowest and no two are equal.
                assertTrue(i == 0 || plugin.getEnergy(i - 1) < plugin.getEnergy(i));
            }
            assertEquals(22, conformers[0].getAtomCount());
        }
    }

    @Test
    void lowestEnergyConformerOfTwoFragmentsIsMinimisedByMMFF94() throws Exception {
        try (MockedStatic<LicenseHandler> h = Licensed.handler()) {
            // The acetic acid and ethylamine fragments are taken together under multifrag, and the
            // lowest-energy calculation must yield just one conformer.
            ConformerPlugin plugin = run(TestMolecules.smiles("CC(=O)O.NCC"), "leconformercalculation=true",
                "multifrag=true", "forcefield=mmff94");
            assertEquals(1, plugin.getConformerCount());
            Molecule le = plugin.getLowestEnergyConformer();
            assertBondsNearCovalentRadii(le);
            assertTrue(Double.isFinite(plugin.getEnergy()));
            // The structure result must equal the molecule returned as lowest-energy conformer.
            assertEquals(le, plugin.getResult("structure", 0));
        }
    }

    private static double dihedral(Molecule m) {
        // Uses the first four atoms; for butane these are the chain carbons, so the value is the
        // C-C-C-C torsion, whose absolute value lies from 0 to 180 degrees.
        double[][] c = ConformerEquivalenceUtils.getMolCoordinates(m);
        return Math.abs(GeomCalc.dihedral(c[0], c[1], c[2], c[3]));
    }

    @Test
    void lowestEnergyConformersOfButaneAndSalicylaldehydeAreTheLowestOfTheirStructures() throws Exception {
        try (MockedStatic<LicenseHandler> h = Licensed.handler()) {
            ConformerPlugin le = run(TestMolecules.smiles("CCCC"), "leconformercalculation=true");
            // The lowest-energy butane must be anti, its torsion within 10 degrees of 180.
            assertEquals(180, dihedral(le.getLowestEnergyConformer()), 10);
            ConformerPlugin search = run(TestMolecules.smiles("CCCC"), "type=structures");
            int gauche = 0;
            for (int i = 0; i < search.getConformerCount(); i++) {
                // A torsion below 90 degrees marks a gauche conformer, and each one must lie more
                // than 0.3 above the lowest-energy one.
                if (dihedral(search.getConformers()[i]) < 90) {
                    gauche++;
                    assertTrue(le.getEnergy() < search.getEnergy(i) - 0.3);
                }
            }
            assertTrue(gauche > 0);
            ConformerPlugin lowest = run(TestMolecules.smiles("O=Cc1ccccc1O"), "leconformercalculation=true");
            ConformerPlugin structures = run(TestMolecules.smiles("O=Cc1ccccc1O"), "type=structures");
            assertTrue(structures.getConformerCount() > 1);
            // The lowest-energy run must reach the energy of the search's first and lowest
            // conformer within 0.001.
            assertEquals(structures.getEnergy(0), lowest.getEnergy(), 1e-3);
            double[][] c = ConformerEquivalenceUtils.getMolCoordinates(lowest.getLowestEnergyConformer());
            // Atoms 0 and 8 are the carbonyl and hydroxyl oxygens; closer than 3.2 they meet the
            // distance limit of HBondViewer.
            assertTrue(GeomCalc.distance(c[0], c[8]) < 3.2);
        }
    }

    @Test
    void validConformerCheck() throws Exception {
        try (MockedStatic<LicenseHandler> h = Licensed.handler()) {
            assertTrue(run(TestMolecules.smiles("OCC(N)C(=O)O"), "type=hasvalidconformer").hasValidConformer());
            // An empty SMILES gives a molecule with no atoms, which has no valid conformer.
            assertFalse(run(TestMolecules.smiles(""), "type=hasvalidconformer").hasValidConformer());
            ConformerPlugin withHBonds = run(TestMolecules.smiles("OCCO"), "type=hasvalidconformer", "hbonds=true");
            assertTrue(withHBonds.hasValidConformer());
            // showHBonds must stay false for this run although hbonds=true was given.
            assertFalse(withHBonds.showHBonds());
        }
    }

    @Test
    void intramolecularHydrogenBondOfSalicylaldehydeAndNoneInButane() throws Exception {
        try (MockedStatic<LicenseHandler> h = Licensed.handler()) {
            // With hbonds set and no type given, the hydrogen bonds come per conformer alongside
            // the default search.
            ConformerPlugin plugin = run(TestMolecules.smiles("O=Cc1ccccc1O"), "hbonds=true");
            assertTrue(plugin.showHBonds());
            int found = 0;
            for (int i = 0; i < plugin.getConformerCount(); i++) {
                if (plugin.hasHBonds(i)) {
                    found++;
                    assertEquals(1, plugin.getHBondCount(i));
                    // {acceptor, donor}: the carbonyl oxygen and the hydroxyl oxygen
                    assertEquals(0, plugin.getHBondCouple(i, 0)[0]);
                    assertEquals(8, plugin.getHBondCouple(i, 0)[1]);
                }
            }
            // At least one conformer has the bond, and the first one must have it.
            assertTrue(found > 0 && plugin.hasHBonds(0));
            // Butane has no N, O or F atom, so no conformer can have a hydrogen bond to show.
            assertFalse(run(TestMolecules.smiles("CCCC"), "hbonds=true").showHBonds());
        }
    }

    @Test
    void abortedAndEmptyRunsWarn() throws Exception {
        try (MockedStatic<LicenseHandler> h = Licensed.handler()) {
            ConformerPlugin plugin = new ConformerPlugin();
            plugin.setParameters(params());
            MProgressMonitor cancelled = mock(MProgressMonitor.class);
            // A monitor that reports cancellation makes run stop, return false and leave the abort
            // warning.
            when(cancelled.isCanceled()).thenReturn(true);
            plugin.setProgressMonitor(cancelled);
            plugin.setMolecule(TestMolecules.smiles("CCO"));
            assertFalse(plugin.run());
            assertEquals("Timelimit exceeded or calculation aborted by user.", plugin.getWarningMessage());
            // An empty molecule gives its own warning instead.
            ConformerPlugin empty = run(TestMolecules.smiles(""), "leconformercalculation=true");
            assertEquals("Empty molecule.", empty.getWarningMessage());
        }
    }
}
