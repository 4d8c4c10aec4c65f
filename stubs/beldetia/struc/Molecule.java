/*
 * Stand-in for the host platform's molecule class, which is not available here.
 * It wraps a CDK IAtomContainer; properties are kept as plain strings.
 */
package beldetia.struc;

import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.MProgressMonitor;
import beldetia.formats.MolExporter;

import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;
import org.openscience.cdk.isomorphism.matchers.IQueryBond;
import org.openscience.cdk.sgroup.Sgroup;
import org.openscience.cdk.sgroup.SgroupType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Molecule {

    private final IAtomContainer container;
    private final Map<String, String> properties;
    private final List<MolAtom> atoms = new ArrayList<>();
    private MDocument document;

    public Molecule(IAtomContainer container) {
        this(container, new LinkedHashMap<>());
    }

    private Molecule(IAtomContainer container, Map<String, String> properties) {
        this.container = container;
        this.properties = properties;
    }

    /** The CDK structure behind this molecule, for the stand-ins that hand on to CDK. */
    public IAtomContainer getContainer() {
        return container;
    }

    public int getAtomCount() {
        return container.getAtomCount();
    }

    public MolAtom getAtom(int i) {
        while (atoms.size() < container.getAtomCount()) {
            atoms.add(new MolAtom(container.getAtom(atoms.size())));
        }
        return atoms.get(i);
    }

    public int indexOf(MolAtom atom) {
        return atoms.indexOf(atom);
    }

    public int getBondCount() {
        return container.getBondCount();
    }

    public MolBond getBond(int i) {
        IBond b = container.getBond(i);
        return new MolBond(getAtom(b.getBegin().getIndex()), getAtom(b.getEnd().getIndex()));
    }

    public boolean isEmpty() {
        return container.isEmpty();
    }

    /** 3 or 2 when every atom has such coordinates, 0 when there are none. */
    public int getDim() {
        if (container.isEmpty()) {
            return 0;
        }
        boolean all3D = true;
        boolean nonZero = container.getAtomCount() == 1;
        for (IAtom a : container.atoms()) {
            if (a.getPoint3d() == null && a.getPoint2d() == null) {
                return 0;
            }
            all3D &= a.getPoint3d() != null;
            nonZero |= a.getPoint3d() != null ? a.getPoint3d().distance(new javax.vecmath.Point3d()) > 0
                : a.getPoint2d().distance(new javax.vecmath.Point2d()) > 0;
        }
        return !nonZero ? 0 : all3D ? 3 : 2;
    }

    public int getFragCount() {
        return container.isEmpty() ? 0
            : ConnectivityChecker.partitionIntoMolecules(container).getAtomContainerCount();
    }

    /** The type selects the kind of fragments; every bond here joins its atoms, so all types count alike. */
    public int getFragCount(int type) {
        return getFragCount();
    }

    public boolean isReaction() {
        return false;
    }

    public boolean isQuery() {
        for (IAtom a : container.atoms()) {
            if (a instanceof IQueryAtom) {
                return true;
            }
        }
        for (IBond b : container.bonds()) {
            if (b instanceof IQueryBond) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPseudoAtom(boolean rgroups) {
        for (IAtom a : container.atoms()) {
            if (a instanceof IPseudoAtom
                    && String.valueOf(((IPseudoAtom) a).getLabel()).startsWith("R") == rgroups) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSgroup(SgroupType type) {
        List<Sgroup> sgroups = container.getProperty(org.openscience.cdk.CDKConstants.CTAB_SGROUPS);
        if (sgroups != null) {
            for (Sgroup s : sgroups) {
                if (s.getType() == type) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Abbreviation groups are only labels over atoms that stand in the structure; dropping them ungroups. */
    public void ungroupSgroups() {
        List<Sgroup> sgroups = container.getProperty(org.openscience.cdk.CDKConstants.CTAB_SGROUPS);
        if (sgroups != null) {
            sgroups.removeIf(s -> s.getType() == SgroupType.CtabAbbreviation);
        }
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    /** A null value removes the property. */
    public void setProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public void clearProperties() {
        properties.clear();
    }

    public MDocument getDocument() {
        return document;
    }

    void setDocument(MDocument document) {
        this.document = document;
    }

    public Molecule cloneMolecule() {
        try {
            return new Molecule(container.clone(), new LinkedHashMap<>(properties));
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The clone gets a document of its own holding the same graphic objects. */
    public Molecule cloneMoleculeWithDocument() {
        Molecule m = cloneMolecule();
        if (document != null) {
            new MDocument(m).getObjects().addAll(document.getObjects());
        }
        return m;
    }

    public boolean clean(int dim, String options, MProgressMonitor pm) {
        return Cleaner.clean(this, dim, options, pm);
    }

    public String toFormat(String format) {
        try {
            return MolExporter.exportToFormat(this, format);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
