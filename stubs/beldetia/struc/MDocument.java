/*
 * Stand-in for the host platform's document: a molecule with the graphic objects drawn beside it.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

public class MDocument {

    private final Molecule molecule;
    private final List<Object> objects = new ArrayList<>();

    /** Makes the document of the molecule, replacing any earlier one. */
    public MDocument(Molecule molecule) {
        this.molecule = molecule;
        molecule.setDocument(this);
    }

    public Molecule getMainMoleculeGraph() {
        return molecule;
    }

    public void addObject(Object o) {
        objects.add(o);
    }

    public List<Object> getObjects() {
        return objects;
    }
}
