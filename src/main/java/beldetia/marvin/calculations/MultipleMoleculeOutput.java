package beldetia.marvin.calculations;

import beldetia.formats.MolExporter;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Properties;

/**
 * Output of plug-ins whose results are molecules: they are written to standard output in the
 * output format (parameter "format", "sdf" by default). A format that is not a molecule format
 * gives the table output of the base class.
 */
public class MultipleMoleculeOutput extends CalculatorPluginOutput {

    private String format = "sdf";

    public void setParameters(final Properties params) throws PluginException {
        super.setParameters(params);
        // A missing "format" resets to sdf and does not keep an earlier value.
        format = params.getProperty("format", "sdf");
    }

    /**
     * @return true if the output format is a molecule format
     */
    protected boolean isMolecular() {
        // An unsupported format makes the base class write its table output.
        return MolExporter.isSupported(format);
    }

    /**
     * @return true if the plug-in's last run succeeded, that is, it left no warning
     */
    protected boolean isOK() {
        final String warning = getPlugin().getWarningMessage();
        // An empty warning counts as success, just like a null one.
        return warning == null || warning.length() == 0;
    }

    /**
     * Writes the molecule in the output format to standard output.
     */
    protected void exportMolecule(final Molecule mol) throws PluginException {
        try {
            // The exported text is printed as is, with no separator added between molecules.
            System.out.print(MolExporter.exportToFormat(mol, format));
        } catch (IOException e) {
            // Wrapped so callers handle only PluginException.
            throw new PluginException(e);
        }
    }
}
