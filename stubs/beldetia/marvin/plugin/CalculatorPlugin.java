/*
 * Stand-in for the host platform's calculator plug-in base class: the plug-in lifecycle
 * (setParameters, setMolecule, run, then the results) and the helpers that plug-ins call.
 */
package beldetia.marvin.plugin;

import beldetia.common.util.MProgressMonitor;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import org.openscience.cdk.sgroup.SgroupType;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Properties;

public abstract class CalculatorPlugin {

    private static final int DEFAULT_PRECISION = 2;

    private Molecule molecule;
    private String licenseEnvironment = "";
    private DecimalFormat format = decimalFormat(DEFAULT_PRECISION);

    public abstract String getProductName();

    public abstract void setParameters(Properties params) throws PluginException;

    public abstract boolean run() throws PluginException;

    public abstract Object[] getResultTypes();

    public abstract String getTypeString(Object type);

    public abstract int getResultDomain(Object type);

    public abstract int getResultCount(Object type);

    public abstract Object getResult(Object type, int index) throws PluginException;

    public abstract String getResultAsString(Object type, int index, Object result) throws PluginException;

    protected abstract void setInputMolecule(Molecule mol) throws PluginException;

    /**
     * Checks the molecule, then hands a standardized copy of it to the plug-in. A molecule of
     * several fragments is refused unless the plug-in handles them.
     */
    public void setMolecule(Molecule mol) throws PluginException {
        checkMolecule(mol);
        if (!handlesMultiFragmentMolecules() && mol.getFragCount() > 1) {
            throw new PluginException("Calculation result is not defined for molecules with multiple fragments.");
        }
        molecule = mol.cloneMolecule();
        standardize(molecule);
        setInputMolecule(molecule);
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        if (mol.isQuery()) {
            throw new PluginException(getQueryMoleculeErrorMessage(mol));
        }
    }

    public void standardize(Molecule mol) {
    }

    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    public void setProgressMonitor(MProgressMonitor pm) {
    }

    public void setLicenseEnvironment(String environment) {
        licenseEnvironment = environment;
    }

    protected void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
    }

    /** Molecules of the results, for the displays; none unless the plug-in makes them. */
    public Molecule[] getResultMolecules() throws PluginException {
        return null;
    }

    public String getRemark() {
        return null;
    }

    public String getWarningMessage() {
        return null;
    }

    /** The atom count of the input molecule. */
    public int getAtomCount() {
        return molecule.getAtomCount();
    }

    /** A copy of the input molecule to carry results for display. */
    public Molecule getDisplayMolecule() {
        return molecule.cloneMolecule();
    }

    /** The molecule's document, made for it when it has none. */
    protected MDocument getDocument(Molecule mol) {
        return mol.getDocument() != null ? mol.getDocument() : new MDocument(mol);
    }

    protected void checkType(String type, String[] supported) throws PluginException {
        for (String s : supported) {
            if (s.equalsIgnoreCase(type)) {
                return;
            }
        }
        throw new PluginException("Invalid result type: " + type);
    }

    protected String removeWhitespace(String s) {
        return s.replaceAll("\\s", "");
    }

    /** The number of decimals of format; null keeps the default of 2. */
    protected void setDoublePrecision(String precision) throws PluginException {
        try {
            format = decimalFormat(precision == null ? DEFAULT_PRECISION : Integer.parseInt(precision.trim()));
        } catch (IllegalArgumentException e) {
            throw new PluginException("Invalid precision: " + precision);
        }
    }

    protected String format(double d) {
        return format.format(d);
    }

    private static DecimalFormat decimalFormat(int decimals) {
        DecimalFormat f = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        f.setMaximumFractionDigits(decimals);
        return f;
    }

    protected boolean isRgrouped(Molecule mol) {
        return mol.hasPseudoAtom(true);
    }

    protected boolean containsPseudoAtom(Molecule mol) {
        return mol.hasPseudoAtom(false);
    }

    protected boolean containsSRUSgroup(Molecule mol) {
        return mol.hasSgroup(SgroupType.CtabStructureRepeatUnit);
    }

    protected String getQueryMoleculeErrorMessage(Molecule mol) {
        return "Calculation result is not defined for query molecules.";
    }
}
