/*
 * Turns conformer plugin results into output: the conformer count or validity flag as text when
 * that is the first requested type, otherwise exported conformer molecules when output is
 * molecular, else the parent's result.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

public class ConformerPluginOutput extends MultipleMoleculeOutput {

    private boolean saveDescriptor = false;

    public ConformerPluginOutput() {
        super();
    }


    /**
     * @see beldetia.marvin.calculations.MultipleMoleculeOutput#setParameters
     */
    public void setParameters(final Properties confParamsProp) throws PluginException {
        super.setParameters(confParamsProp);

        saveDescriptor =
            "true".equalsIgnoreCase(confParamsProp.getProperty("saveconfdesc"));
    }

    public String getResult(final Molecule molecule) throws PluginException {
        final ConformerPlugin plugin = (ConformerPlugin)getPlugin();
        final int count = plugin.countConformers();

        // Only the first requested result type picks the branch.
        if ("count".
            equalsIgnoreCase((String)plugin.getResultTypes()[0])) {
            return count + "";
        } else if ("hasvalidconformer".
            equalsIgnoreCase((String)plugin.getResultTypes()[0])) {
            return plugin.hasValidConformer() + "";
        } else if (isMolecular()) {
            if (isOK()) {
                // With saveconfdesc true, only conformer 0 is exported, and its descriptor
                // property is kept.
                if (saveDescriptor) {
                    exportMolecule(plugin.fetchConformer(0));
                } else {
                    for (int i = 0; i < count; i++) {
                        final Molecule mol = plugin.fetchConformer(i);
                        // Clearing the descriptor keeps it out of each exported molecule.
                        mol.setProperty("Clean3DConformersDescriptor", null);
                        exportMolecule(mol);
                    }
                }
            }
            // Molecules leave through exportMolecule, so no text is returned.
            return "";
        } else {
            return super.getResult(molecule);
        }

    }
}
