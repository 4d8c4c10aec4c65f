/*
 * Stores the geometry plugin's result molecules for display. When the first molecule carries an
 * "hbondcount" property, a colored line is drawn between each acceptor and donor pair in that
 * molecule's document. It also uses larger cells and a dialog progress monitor that appears after
 * 5 ms.
 */
package beldetia.marvin.calculations;

import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.swing.MDialogProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;

public class GeometryPluginDisplay extends MultipleDataDisplay {

    /**
     * Color of the H-bond lines.
     */
    private static final Color highlightColor = Color.cyan.darker();
    
    public GeometryPluginDisplay() {
        // Larger cells than the 150 by 150 superclass default.
        setCellSize(400, 400);
    }
    
    public void store() throws PluginException {
        GeometryPlugin plugin = (GeometryPlugin) getPlugin();
        Molecule[] result = getPlugin().getResultMolecules();
        if (resultMolList == null) {
            resultMolList = new ArrayList();
        }
        Molecule resultMol = result[0];
        // Lines are added only when the "hbondcount" property exists. Pair indices from the plugin
        // are looked up directly as atom indices in the result molecule, with index 0 as acceptor
        // and index 1 as donor.
        if (resultMol.getProperty("hbondcount") != null) {
            MDocument mdoc = resultMol.getDocument();
            if (mdoc == null) {
                // A new document wraps the molecule when it has none, so the lines have somewhere
                // to live.
                mdoc = new MDocument(resultMol);
            }
            for (int i = 0; i < plugin.getHBondCount(); i ++) {
                int[] adCouples = plugin.getADCouple(i);
                MolAtom acceptor = resultMol.getAtom(adCouples[0]);
                MolAtom donor = resultMol.getAtom(adCouples[1]);
                MPolyline hLine = new MPolyline(new MAtomSetPoint(new MolAtom[] {acceptor}), new MAtomSetPoint(new MolAtom[] {donor}));
                hLine.setColor(highlightColor);
                hLine.setThickness(0.04);
                mdoc.addObject(hLine);
            }
            result[0] = resultMol;
        }
        resultMolList.add(result);
    }

    @Override
    public MProgressMonitor getProgressMonitor(Component component) {
        MDialogProgressMonitor progressMonitor = new MDialogProgressMonitor(component, this.getTitle());
        // Both the popup decision and the popup itself happen after 5 ms.
        progressMonitor.setMillisToDecideToPopup(5);
        progressMonitor.setMillisToPopup(5);
        return progressMonitor;
    }
}
