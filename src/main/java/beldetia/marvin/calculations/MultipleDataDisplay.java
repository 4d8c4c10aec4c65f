/*
 * Collects one array of result molecules per stored plugin run and lays them out for display. The
 * first molecule of each array goes to a left view panel and the rest to a right panel, joined in
 * a split pane. Every stored array must have the length of the first.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class MultipleDataDisplay extends CalculatorPluginDisplay {
    private int cellWidth = 150;
    private int cellHeight = 150;

    public MultipleDataDisplay() {}

    public void store() throws PluginException {
        Molecule[] mol = getPlugin().getResultMolecules();
        // Null results are skipped, and the list is created on the first non-null store.
        if (mol != null) {
            if (resultMolList == null) {
                resultMolList = new ArrayList();
            }
            resultMolList.add(mol);
        }
    }

    protected void setCellSize(int width, int height) {
        cellWidth = width;
        cellHeight = height;
    }

    public Component getResultComponent() throws PluginException {
        if (resultMolList == null || resultMolList.isEmpty()) {
            return null;
        }
        // The layout follows the first stored array. For example, 3 runs each returning 2
        // molecules give 3 molecules on the left and 3 on the right.
        int resultTypeCount = ((Molecule[]) resultMolList.get(0)).length;
        int dataCount = resultMolList.size();
        int molCount = 1;
        int molRowCount = 1;
        int propCount = resultTypeCount - 1;
        int propRowCount = resultTypeCount - 1;
        
        Molecule[] molArr = new Molecule[molCount * dataCount];
        Molecule[] propArr = new Molecule[propCount * dataCount];
        int pcounter = 0;
        for (int i = 0; i < dataCount; i++) {
            Molecule[] mols = (Molecule[]) resultMolList.get(i);
            // A run that produced a different number of molecules aborts the layout.
            if (mols.length != resultTypeCount) {
                throw new PluginException("Unexpected number of result molecules: " + mols.length);
            }
            molArr[i] = mols[0];
            for (int j = 1; j < resultTypeCount; j++) {
                propArr[pcounter++] = mols[j];
            }
        }
        ViewPanel viewPanel = createViewPanel(molArr, molCount, molRowCount, cellWidth, 2);
        // With one molecule per run there is nothing for a right panel, so no split pane is built.
        if (resultTypeCount == 1) {
            return viewPanel;
        }
        ViewPanel propViewPanel = createViewPanel(propArr, molCount, propRowCount, cellHeight, 1);
        JSplitPane propPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        propPane.setOneTouchExpandable(true);
        propPane.setRightComponent(propViewPanel);
        propPane.setLeftComponent(viewPanel);
        // Removing F8 and F6 from the split pane's ancestor input map stops its default Swing
        // divider and focus-toggle actions from taking those keys.
        InputMap inputMap = SwingUtilities.getUIInputMap(propPane, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
        inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0));
        return propPane;
    }

}
