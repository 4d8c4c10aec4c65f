/*
 * Stand-in for the host platform's progress monitor: what the cleaner reports and asks.
 */
package beldetia.common.util;

public interface MProgressMonitor {

    void setMaximum(int max);

    void setProgress(int progress);

    boolean isCanceled();

    void close();
}
