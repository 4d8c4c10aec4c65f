/*
 * Tests the Dreiding and MMFF94 energy results of GeometryPlugin under the mocked licence check.
 * In one test the 2D input calls for a lowest-energy conformer, so a 3D result molecule and a
 * converted energy property come back. The other compares the plain, minimised and Dreiding
 * energies of one distorted 3D structure and checks that 2D input fails.
 */
package beldetia.marvin.calculations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.Licensed;
import beldetia.TestMolecules;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

class EnergyTest {

    @Test
    void dreidingEnergyOfA2DMoleculeComesWithItsLowestEnergyConformer() throws Exception {
        try (MockedStatic<LicenseHandler> h = Licensed.handler()) {
            // calcforleconformer=if2D asks for the conformer because the input is flat; energyunit
            // sets the unit of the stored property, while the getter still gives kcal/mol.
            GeometryPlugin plugin = GeometryPluginTest.plugin("type=dreidingenergy", "calcforleconformer=if2D",
                "energyunit=kJ/mol");
            plugin.setMolecule(TestMolecules.smiles2D("C1CC1C"));
            assertTrue(plugin.run());
            double kcal = plugin.getDreidingEnergy();
            // The strained ring keeps a bending energy.
            assertTrue(kcal > 1 && Double.isFinite(kcal), "energy " + kcal);
            Molecule result = plugin.getResultMolecule();
            assertEquals(3, result.getDim());
            // The property holds the kcal/mol value times 4.184, rounded to two decimals, with its
            // unit after it; for example 5.0 kcal/mol is stored as "20.92 kJ/mol".
            assertEquals(Math.round(kcal * 4.184 * 100) / 100.0,
                Double.parseDouble(result.getProperty("dreidingenergy").replace(" kJ/mol", "")), 1e-9);
        }
    }

    @Test
    void minimisationDoesNotRaiseTheEnergy() throws Exception {
        Molecule m = TestMolecules.smiles3D("CC(O)C(=O)N");
        // Moving the first atom 0.3 along x strains the structure, so the minimisation has energy
        // to remove.
        m.getAtom(0).setX(m.getAtom(0).getX() + 0.3);
        try (MockedStatic<LicenseHandler> h = Licensed.handler()) {
            GeometryPlugin plain = GeometryPluginTest.plugin("type=mmff94energy");
            plain.setMolecule(m);
            assertTrue(plain.run());
            GeometryPlugin optimized = GeometryPluginTest.plugin("type=mmff94energy", "mmff94optimization=true");
            optimized.setMolecule(m);
            assertTrue(optimized.run());
            GeometryPlugin dreiding = GeometryPluginTest.plugin("type=dreidingenergy");
            dreiding.setMolecule(m);
            assertTrue(dreiding.run());
            assertTrue(plain.getMMFF94Energy() > 1);
            assertTrue(optimized.getMMFF94Energy() < plain.getMMFF94Energy());
            // The Dreiding energy of the same geometry must also lie below the plain MMFF94 value.
            assertTrue(dreiding.getDreidingEnergy() < plain.getMMFF94Energy());
            // 2D coordinates have no MMFF94 energy.
            GeometryPlugin flat = GeometryPluginTest.plugin("type=mmff94energy");
            flat.setMolecule(TestMolecules.smiles2D("CCO"));
            // run must return false for a 2D molecule with this type.
            assertFalse(flat.run());
        }
    }
}
