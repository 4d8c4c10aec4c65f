package beldetia;

import beldetia.calculations.clean.Cleaner;
import beldetia.struc.Molecule;

import org.openscience.cdk.exception.InvalidSmilesException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import javax.vecmath.Point2d;

/** Molecules and captured output for the tests. */
public final class TestMolecules {

    private TestMolecules() {
    }

    /** The molecule of a SMILES string, without coordinates and with implicit hydrogens. */
    public static Molecule smiles(String smiles) {
        try {
            return new Molecule(new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles));
        } catch (InvalidSmilesException e) {
            // Unchecked, so tests and lambdas need no throws clause.
            throw new IllegalArgumentException(e);
        }
    }

    /** The same, given 3D coordinates by the cleaner. */
    public static Molecule smiles3D(String smiles) {
        Molecule m = smiles(smiles);
        // The molecule is changed in place.
        Cleaner.clean(m, 3, "c3");
        return m;
    }

    /** The same with 2D coordinates: the 3D ones seen along z. */
    public static Molecule smiles2D(String smiles) {
        Molecule m = smiles3D(smiles);
        for (IAtom a : m.getContainer().atoms()) {
            a.setPoint2d(new Point2d(a.getPoint3d().x, a.getPoint3d().y));
            // With the 3D point gone, the molecule has only 2D coordinates; z is dropped.
            a.setPoint3d(null);
        }
        return m;
    }

    /** Runs the code and returns what it printed on standard output and standard error. */
    public static String[] capture(Runnable code) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        // Autoflush, so nothing printed stays buffered when the streams are restored.
        System.setOut(new PrintStream(o, true));
        System.setErr(new PrintStream(e, true));
        try {
            code.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // The bytes are decoded with the platform's default charset.
        return new String[] {o.toString(), e.toString()};
    }
}
