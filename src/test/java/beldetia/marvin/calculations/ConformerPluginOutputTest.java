/*
 * Tests ConformerPluginOutput after a real plug-in run under the mocked licence check. Scalar
 * result types come back as the string from getResult, while conformer structures are printed to
 * standard output as SD records. The output helper returns the result string, the captured
 * standard output and the plug-in's conformer count, in that order.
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

class ConformerPluginOutputTest {

    /** What the output gives and writes for the molecule after the plug-in ran with the parameters. */
    private static String[] output(Molecule mol, String... params) throws Exception {
        ConformerPlugin plugin = ConformerPluginTest.run(mol, params);
        ConformerPluginOutput output = new ConformerPluginOutput();
        output.setPlugin(plugin);
        output.setParameters(ConformerPluginTest.params(params));
        String[] result = new String[1];
        String written = TestMolecules.capture(() -> {
            try {
                // getResult throws checked exceptions, which a Runnable cannot, so they are
                // wrapped and rethrown unchecked and still fail the test.
                result[0] = output.getResult(mol);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        })[0];
        return new String[] {result[0], written, String.valueOf(plugin.getConformerCount())};
    }

    @Test
    void countAndCheckAreReturned() throws Exception {
        try (MockedStatic<LicenseHandler> h = Licensed.handler()) {
            String[] count = output(TestMolecules.smiles("CCCO"), "type=count");
            // The count result must equal the plug-in's own conformer count, both compared as
            // strings.
            assertEquals(count[2], count[0]);
            assertEquals("true", output(TestMolecules.smiles("CCCO"), "type=hasvalidconformer")[0]);
        }
    }

    @Test
    void conformersAreExportedWithoutTheDescriptorUnlessItIsSaved() throws Exception {
        try (MockedStatic<LicenseHandler> h = Licensed.handler()) {
            String[] all = output(TestMolecules.smiles("CCCO"), "maxconformers=4");
            // With no type given the structures are printed, so getResult returns an empty string
            // and there is one record per conformer on standard output.
            assertEquals("", all[0]);
            assertEquals(Integer.parseInt(all[2]), all[1].split("\\$\\$\\$\\$").length - 1);
            assertTrue(all[1].contains("> <Energy>"));
            assertFalse(all[1].contains("Clean3DConformersDescriptor"));
            String[] saved = output(TestMolecules.smiles("CCCO"), "maxconformers=4", "saveconfdesc=true");
            // With saveconfdesc only a single record is written, and it carries the descriptor
            // field.
            assertEquals(1, saved[1].split("\\$\\$\\$\\$").length - 1);
            assertTrue(saved[1].contains("> <Clean3DConformersDescriptor>"));
        }
    }
}
