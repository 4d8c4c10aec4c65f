/*
 * Stand-in for the host platform's molecule reader: reads SDF and MOL files through CDK,
 * keeping the data fields of each record as the molecule's properties.
 */
package beldetia.formats;

import beldetia.struc.Molecule;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class MolImporter {

    private final IteratingSDFReader reader;

    public MolImporter(String fileName) throws IOException {
        this(new FileInputStream(fileName));
    }

    public MolImporter(InputStream in) {
        reader = new IteratingSDFReader(in, SilentChemObjectBuilder.getInstance());
    }

    /** The next molecule, or null at the end of the input. */
    public Molecule read() throws MolFormatException {
        IAtomContainer ac;
        try {
            if (!reader.hasNext()) {
                return null;
            }
            ac = reader.next();
        } catch (RuntimeException e) {
            throw new MolFormatException("Cannot read molecule: " + e.getMessage(), e);
        }
        Molecule mol = new Molecule(ac);
        for (Map.Entry<Object, Object> e : ac.getProperties().entrySet()) {
            String key = String.valueOf(e.getKey());
            if (!key.startsWith("cdk:") && e.getValue() != null && !key.equals(CDKConstants.TITLE)) {
                mol.setProperty(key, String.valueOf(e.getValue()));
            }
        }
        return mol;
    }
}
