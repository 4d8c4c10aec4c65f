/*
 * Stand-in for the host platform's plug-in display base class: stores each molecule's results
 * and gives the component that shows them.
 */
package beldetia.marvin.plugin;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;

public abstract class CalculatorPluginDisplay {

    /** The stored results, one entry per molecule. */
    protected ArrayList resultMolList;

    private CalculatorPlugin plugin;

    public void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }

    public String getTitle() {
        return plugin.getProductName();
    }

    /** Stores the results of the molecule that the plug-in last ran on. */
    public abstract void store() throws PluginException;

    public abstract Component getResultComponent() throws PluginException;

    /** A monitor to pass to the plug-in while it runs; none unless the display makes one. */
    public MProgressMonitor getProgressMonitor(Component parent) {
        return null;
    }

    /**
     * A grid of the molecules, columns wide, with rows of cellSize visible at once, showing
     * propertyColumns columns of each molecule's properties (1: names, 2: names and values).
     */
    protected ViewPanel createViewPanel(Molecule[] mols, int columns, int rows, int cellSize, int propertyColumns) {
        return new ViewPanel(mols, null, columns, rows, cellSize, propertyColumns, 2);
    }
}
