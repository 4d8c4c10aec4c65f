package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.swing.MDialogProgressMonitor;

import java.awt.Component;

public class ConformerPluginDisplay extends MultipleMoleculeDisplay {

    protected int getViewDim() {
        return 3;
    }

    /**
     * Gets a progress monitor to be used while calculating.
     * @return the progress monitor
     */
    public MProgressMonitor getProgressMonitor(final Component parent) {
        final MDialogProgressMonitor pm =
            new MDialogProgressMonitor(parent, getTitle());
        // Set the time to popup.
        pm.setMillisToDecideToPopup(5);
        pm.setMillisToPopup(5);
        return pm;
    }
}
