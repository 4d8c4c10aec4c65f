/*
 * Stand-in for the host platform's molecule writer: writes "sdf" (with the properties) or "mol"
 * through CDK. Options after a colon, as in "sdf:-a", are the host's and are not needed here.
 */
package beldetia.formats;

import beldetia.struc.Molecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.SDFWriter;

import java.io.IOException;
import java.io.StringWriter;

public class MolExporter {

    private MolExporter() {
    }

    public static boolean isSupported(String format) {
        String f = format.split(":")[0].trim().toLowerCase();
        return f.equals("sdf") || f.equals("mol");
    }

    public static String exportToFormat(Molecule mol, String format) throws IOException {
        if (!isSupported(format)) {
            throw new IOException("Unsupported format: " + format);
        }
        StringWriter out = new StringWriter();
        try {
            if (format.toLowerCase().startsWith("sdf")) {
                IAtomContainer ac = mol.getContainer().clone();
                mol.getProperties().forEach(ac::setProperty);
                try (SDFWriter w = new SDFWriter(out)) {
                    w.write(ac);
                }
            } else {
                try (MDLV2000Writer w = new MDLV2000Writer(out)) {
                    w.write(mol.getContainer());
                }
            }
        } catch (CDKException | CloneNotSupportedException e) {
            throw new IOException("Cannot write " + format + ": " + e.getMessage(), e);
        }
        return out.toString();
    }
}
