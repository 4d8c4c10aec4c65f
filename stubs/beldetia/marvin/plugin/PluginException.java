/*
 * Stand-in for the host platform's calculator plug-in error.
 */
package beldetia.marvin.plugin;

public class PluginException extends Exception {

    public PluginException(String message) {
        super(message);
    }

    public PluginException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
