package beldetia.calculations;

import beldetia.calculations.clean.Clean3D;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the intramolecular hydrogen bonds of 3D structures by a geometric test: a donor N or O
 * that carries a hydrogen (explicit or implicit) and an acceptor N, O or F, neither bonded to
 * each other nor sharing a neighbour, closer than the hydrogen bond distance.
 */
public class HBondViewer {

    /** The largest donor-acceptor distance of a hydrogen bond, in Angstrom. */
    private static final double MAX_DISTANCE = 3.2;

    private boolean takeConformers = true;
    private Molecule molecule;
    /** Per structure with hydrogen bonds, its {acceptor, donor} couples. */
    private final List<List<int[]>> couples = new ArrayList<>();

    /**
     * @param takeConformers true to examine the conformers stored in the molecule, false to
     *                       examine the molecule's own coordinates
     */
    public void setTakeConformers(boolean takeConformers) {
        this.takeConformers = takeConformers;
    }

    public void setMolecule(Molecule mol) {
        this.molecule = mol;
    }

    public void calcDACouples() {
        couples.clear();
        // Conformers are recalculated on every call; otherwise only the molecule's own coordinates
        // are examined.
        Molecule[] structures = takeConformers ? new Clean3D().calcConformers(molecule) : new Molecule[] {molecule};
        for (Molecule m : structures) {
            List<int[]> found = findCouples(m);
            // Structures without hydrogen bonds are dropped, so the conformer index of the getters
            // counts only structures that have bonds, not positions in the conformer list.
            if (!found.isEmpty()) {
                couples.add(found);
            }
        }
    }

    /** The number of structures with at least one hydrogen bond; 0 when none has any. */
    public int getConformerCount() {
        return couples.size();
    }

    /**
     * The index runs over the structures kept by calcDACouples, from 0 to getConformerCount() - 1.
     */
    public int getHBondCountOfConformer(int conformer) {
        return couples.get(conformer).size();
    }

    /** The {acceptor, donor} atom indices of a hydrogen bond. */
    public int[] getADCoupleOfConformer(int conformer, int hbond) {
        return couples.get(conformer).get(hbond);
    }

    /**
     * Pairs are tested in O(n^2) and each pair scans all atoms for a shared neighbour, so the
     * whole search is O(n^3) in the atom count.
     */
    private static List<int[]> findCouples(Molecule m) {
        int n = m.getAtomCount();
        boolean[][] bonded = new boolean[n][n];
        boolean[] donor = new boolean[n];
        boolean[] acceptor = new boolean[n];
        for (int i = 0; i < n; i++) {
            int atno = m.getAtom(i).getAtno();
            acceptor[i] = atno == 7 || atno == 8 || atno == 9;
            // This catches implicit hydrogens only; explicit hydrogens are found from the bonds
            // below.
            donor[i] = (atno == 7 || atno == 8) && m.getAtom(i).getImplicitHcount() > 0;
        }
        for (int b = 0; b < m.getBondCount(); b++) {
            MolBond bond = m.getBond(b);
            int i = m.indexOf(bond.getAtom1());
            int j = m.indexOf(bond.getAtom2());
            bonded[i][j] = bonded[j][i] = true;
            // An N or O bonded to an explicit hydrogen becomes a donor; F never does. Each bond is
            // checked from both ends.
            donor[i] |= acceptor[i] && m.getAtom(i).getAtno() != 9 && bond.getAtom2().getAtno() == 1;
            donor[j] |= acceptor[j] && m.getAtom(j).getAtno() != 9 && bond.getAtom1().getAtno() == 1;
        }
        List<int[]> result = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                // Each pair counts once; where both atoms could donate, the first one is the donor.
                int d = donor[i] && acceptor[j] ? i : donor[j] && acceptor[i] ? j : -1;
                // Bonded atoms and atoms with a common neighbour are always close through their
                // covalent geometry, so they are excluded.
                if (d < 0 || bonded[i][j] || sharesNeighbour(bonded, i, j)
                        || m.getAtom(i).getLocation().distance(m.getAtom(j).getLocation()) > MAX_DISTANCE) {
                    continue;
                }
                result.add(new int[] {d == i ? j : i, d});
            }
        }
        return result;
    }

    /**
     * True when some atom k is bonded to both i and j, i.e. i and j are 1-3 neighbours.
     */
    private static boolean sharesNeighbour(boolean[][] bonded, int i, int j) {
        for (int k = 0; k < bonded.length; k++) {
            if (bonded[i][k] && bonded[j][k]) {
                return true;
            }
        }
        return false;
    }
}
