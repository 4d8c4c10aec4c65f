/*
 * Stand-in for the host platform's bond class: the two atoms of a bond.
 */
package beldetia.struc;

public class MolBond {

    private final MolAtom atom1;
    private final MolAtom atom2;

    MolBond(MolAtom atom1, MolAtom atom2) {
        this.atom1 = atom1;
        this.atom2 = atom2;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public double getLength() {
        return atom1.getLocation().distance(atom2.getLocation());
    }
}
