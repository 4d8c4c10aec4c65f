/*
 * Stand-in for the host platform's progress dialog: hands on to javax.swing.ProgressMonitor.
 */
package beldetia.marvin.swing;

import beldetia.common.util.MProgressMonitor;

import java.awt.Component;
import javax.swing.ProgressMonitor;

public class MDialogProgressMonitor implements MProgressMonitor {

    private final ProgressMonitor monitor;

    public MDialogProgressMonitor(Component parent, String title) {
        monitor = new ProgressMonitor(parent, title, null, 0, 100);
    }

    public void setMillisToDecideToPopup(int millis) {
        monitor.setMillisToDecideToPopup(millis);
    }

    public void setMillisToPopup(int millis) {
        monitor.setMillisToPopup(millis);
    }

    @Override
    public void setMaximum(int max) {
        monitor.setMaximum(max);
    }

    @Override
    public void setProgress(int progress) {
        monitor.setProgress(progress);
    }

    @Override
    public boolean isCanceled() {
        return monitor.isCanceled();
    }

    @Override
    public void close() {
        monitor.close();
    }
}
