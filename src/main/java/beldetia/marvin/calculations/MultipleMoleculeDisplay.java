/*
 * Collects the documents that a conformer plug-in's result source yields and shows their main
 * molecules in one grid view. Each store call reads the source until nextDoc returns null, adding
 * every document to the inherited resultMolList and its label to labels, so the two lists stay in
 * step by index; getResultComponent then builds the panel from both.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;

/**
 * Displays the documents of a plug-in's result source (ConformerPlugin.getResultSource), each
 * labelled by the source, in getViewDim() dimensions.
 */
public class MultipleMoleculeDisplay extends CalculatorPluginDisplay {

    private static final int COLUMNS = 3;
    private static final int ROWS = 2;
    private static final int CELL_SIZE = 250;

    private final ArrayList<String> labels = new ArrayList<String>();

    /**
     * @return the dimension of the view, 2 or 3
     */
    protected int getViewDim() {
        return 2;
    }

    public void store() throws PluginException {
        final PluginMDocSource source = ((ConformerPlugin) getPlugin()).getResultSource();
        // resultMolList is inherited and may be unset before the first store; later stores append
        // to it rather than replacing it.
        if (resultMolList == null) {
            resultMolList = new ArrayList();
        }
        MDocument doc;
        // pos is the document's zero-based place in this pass over the source, and getDocLabel
        // gets it along with the document.
        for (int pos = 0; (doc = source.nextDoc()) != null; pos++) {
            resultMolList.add(doc);
            labels.add(source.getDocLabel(pos, doc));
        }
    }

    public Component getResultComponent() throws PluginException {
        // With nothing stored there is no component, so null is returned rather than an empty
        // panel.
        if (resultMolList == null || resultMolList.isEmpty()) {
            return null;
        }
        final Molecule[] mols = new Molecule[resultMolList.size()];
        for (int i = 0; i < mols.length; i++) {
            mols[i] = ((MDocument) resultMolList.get(i)).getMainMoleculeGraph();
        }
        return new ViewPanel(mols, labels.toArray(new String[0]), COLUMNS, ROWS, CELL_SIZE, 0,
            getViewDim());
    }
}
