/*
 * Stand-in for the host platform's molecule reader: reads SDF and MOL files through CDK,
 * keeping the data fields of each record as the molecule's properties.
 */
package beldetia.formats;

import beldetia.struc.Molecule;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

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
        // The data fields move to the molecule; CDK's own entries ("cdk:...") stay in the structure.
        Molecule mol = new Molecule(ac);
        for (Object key : new ArrayList<>(ac.getProperties().keySet())) {
            if (!String.valueOf(key).startsWith("cdk:")) {
                Object value = ac.getProperty(key);
                ac.removeProperty(key);
                if (value != null) {
                    mol.setProperty(String.valueOf(key), String.valueOf(value));
                }
            }
        }
        return mol;
    }
}
