/*
 * Example of the host platform's part, which is not here: it loads a calculator plug-in as the
 * host does and runs it on the molecules of a file.
 *
 *   PluginHost [-d] <geometry|conformer> [name=value ...] FILE
 *
 * The parameters go to the plug-in and to its output (the class named after the plug-in plus
 * "Output", else CalculatorPluginOutput), which prints each molecule's results; warnings, remarks
 * and errors go to standard error. With -d the results are also stored in the plug-in's display
 * (plug-in plus "Display"), whose progress monitor the plug-in reports to, and shown in a window.
 */
package beldetia.host;

import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.Properties;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

public class PluginHost {

    private static final String USAGE = "Usage: PluginHost [-d] <geometry|conformer> [name=value ...] FILE";

    public static void main(String[] args) throws Exception {
        boolean display = args.length > 0 && args[0].equals("-d");
        int first = display ? 1 : 0;
        if (args.length < first + 2 || !args[first].matches("geometry|conformer")) {
            System.err.println(USAGE);
            System.exit(1);
        }
        String name = "beldetia.marvin.calculations." + (args[first].equals("geometry") ? "Geometry" : "Conformer") + "Plugin";
        Properties params = new Properties();
        for (int i = first + 1; i < args.length - 1; i++) {
            String[] pair = args[i].split("=", 2);
            params.setProperty(pair[0], pair.length > 1 ? pair[1] : "");
        }
        CalculatorPlugin plugin = (CalculatorPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
        plugin.setParameters(params);
        CalculatorPluginOutput output = (CalculatorPluginOutput) create(name + "Output", CalculatorPluginOutput.class);
        output.setPlugin(plugin);
        output.setParameters(params);
        if (output.getClass() == CalculatorPluginOutput.class) {
            System.out.println(output.getHeader());
        }
        CalculatorPluginDisplay view = null;
        JFrame frame = null;
        MProgressMonitor monitor = null;
        if (display) {
            view = (CalculatorPluginDisplay) create(name + "Display", null);
            view.setPlugin(plugin);
            frame = new JFrame(view.getTitle());
            monitor = view.getProgressMonitor(frame);
            plugin.setProgressMonitor(monitor);
        }
        StringBuilder errors = new StringBuilder();
        MolImporter importer = new MolImporter(args[args.length - 1]);
        Molecule mol;
        for (int k = 1; (mol = importer.read()) != null; k++) {
            try {
                plugin.setMolecule(mol);
                if (plugin.run()) {
                    String result = output.getResult(mol);
                    if (!result.isEmpty()) {
                        System.out.println(result);
                    }
                    if (view != null) {
                        view.store();
                    }
                }
                for (String note : new String[] {plugin.getWarningMessage(), plugin.getRemark()}) {
                    if (note != null && !note.isEmpty()) {
                        System.err.println("Molecule " + k + ": " + note);
                    }
                }
            } catch (PluginException | LicenseException e) {
                System.err.println("Molecule " + k + ": " + e.getMessage());
                errors.append("<br>Molecule ").append(k).append(": ").append(e.getMessage());
            }
        }
        if (frame != null) {
            if (monitor != null) {
                monitor.close();
            }
            Component results = view.getResultComponent();
            frame.add(results != null ? results : new JLabel("<html>No results." + errors + "</html>"));
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            frame.pack();
            frame.setVisible(true);
        }
    }

    /** An instance of the named class, or of the fallback class when there is none of that name. */
    private static Object create(String name, Class<?> fallback) throws ReflectiveOperationException {
        try {
            return Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            if (fallback == null) {
                throw e;
            }
            return fallback.getDeclaredConstructor().newInstance();
        }
    }
}
