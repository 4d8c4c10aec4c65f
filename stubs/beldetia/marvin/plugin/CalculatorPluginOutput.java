/*
 * Stand-in for the host platform's default plug-in output: a table row per molecule of the
 * results of every result type (getResultAsString), headed once by their getTypeString.
 */
package beldetia.marvin.plugin;

import beldetia.struc.Molecule;

import java.util.Properties;

public class CalculatorPluginOutput {

    private CalculatorPlugin plugin;

    public void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }

    public void setParameters(Properties params) throws PluginException {
    }

    public String getHeader() {
        StringBuilder sb = new StringBuilder();
        for (Object type : plugin.getResultTypes()) {
            sb.append(sb.length() > 0 ? "\t" : "").append(plugin.getTypeString(type));
        }
        return sb.toString();
    }

    /** The results of the molecule that the plug-in last ran on; several of one type joined by ";". */
    public String getResult(Molecule mol) throws PluginException {
        StringBuilder sb = new StringBuilder();
        Object[] types = plugin.getResultTypes();
        for (int t = 0; t < types.length; t++) {
            sb.append(t > 0 ? "\t" : "");
            for (int i = 0; i < plugin.getResultCount(types[t]); i++) {
                sb.append(i > 0 ? ";" : "").append(plugin.getResultAsString(types[t], i, plugin.getResult(types[t], i)));
            }
        }
        return sb.toString();
    }
}
