/*
 * Tests how the geometry and conformer displays turn stored plug-in runs into Swing views, with
 * the licence check mocked. Each store after a run adds that run's results, so the geometry
 * display here holds two molecules when it builds its split view. The conformer display is built
 * from one run on salicylaldehyde with hydrogen bonds switched on.
 */
package beldetia.marvin.calculations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.Licensed;
import beldetia.TestMolecules;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.graphics.MPolyline;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

import javax.swing.JSplitPane;

class DisplayTest {

    @Test
    void geometryResultsOfTwoMoleculesStandBesideTheirAtomLabels() throws Exception {
        try (MockedStatic<LicenseHandler> h = Licensed.handler()) {
            GeometryPlugin plugin = GeometryPluginTest.plugin("type=maximalprojectionarea,hindrance");
            GeometryPluginDisplay display = new GeometryPluginDisplay();
            display.setPlugin(plugin);
            for (String smiles : new String[] {"CCO", "CC(=O)N"}) {
                plugin.setMolecule(TestMolecules.smiles3D(smiles));
                plugin.run();
                display.store();
            }
            // The geometry display gives a split pane with the result molecules on the left and a
            // view of atom labels on the right, one cell per stored molecule on each side.
            JSplitPane pane = (JSplitPane) display.getResultComponent();
            ViewPanel molecules = (ViewPanel) pane.getLeftComponent();
            ViewPanel labels = (ViewPanel) pane.getRightComponent();
            assertEquals(2, molecules.getCellCount());
            assertEquals(2, labels.getCellCount());
            assertTrue(molecules.getMolecule(1).getProperty("maximalprojectionarea") != null);
            // The hindrance result draws arrows as graphical objects in the first molecule's
            // document; the cast expects each object there to be a polyline.
            assertTrue(molecules.getMolecule(0).getDocument().getObjects().stream().anyMatch(o -> ((MPolyline) o).isArrow()));
            // Atom 3 of CC(=O)N, the nitrogen in SMILES order, must carry an extra label in the
            // labels view.
            assertTrue(labels.getMolecule(1).getAtom(3).getExtraLabel() != null);

            // A third store with only the projection area type must make getResultComponent throw,
            // with a message that starts with the count text.
            plugin.setParameters(ConformerPluginTest.params("type=maximalprojectionarea"));
            plugin.setMolecule(TestMolecules.smiles3D("CCC"));
            plugin.run();
            display.store();
            assertTrue(assertThrows(PluginException.class, display::getResultComponent).getMessage()
                .startsWith("Unexpected number of result molecules"));
        }
    }

    @Test
    void conformersAreLabelledAndShowTheirHydrogenBonds() throws Exception {
        try (MockedStatic<LicenseHandler> h = Licensed.handler()) {
            ConformerPlugin plugin = new ConformerPlugin();
            plugin.setParameters(ConformerPluginTest.params("hbonds=true"));
            ConformerPluginDisplay display = new ConformerPluginDisplay();
            display.setPlugin(plugin);
            plugin.setMolecule(TestMolecules.smiles("O=Cc1ccccc1O"));
            plugin.run();
            display.store();
            ViewPanel view = (ViewPanel) display.getResultComponent();
            assertEquals(plugin.getConformerCount(), view.getCellCount());
            boolean hbond = false;
            for (int i = 0; i < view.getCellCount(); i++) {
                // The label holds the one-based conformer number and the energy rounded to two
                // decimals; for example 12.3456 gives "Conf: 1  Energy: 12.35 kcal/mol".
                assertEquals("Conf: " + (i + 1) + "  Energy: " + Math.rint(plugin.getEnergy(i) * 100) / 100 + " kcal/mol",
                    view.getLabel(i));
                MDocument doc = view.getMolecule(i).getDocument();
                // Any object in a cell's document counts as a drawn hydrogen bond, and at least
                // one cell must have one.
                hbond |= doc != null && !doc.getObjects().isEmpty();
            }
            assertTrue(hbond);
        }
    }
}
