/*
 * Runs geometric and energy calculations on a single-fragment molecule by delegating to a Geometry
 * instance and an HBondViewer. setParameters turns the requested result types and options into
 * flags, and setInputMolecule hands the molecule to Geometry. run then performs the flagged steps
 * in a fixed order: conformer search or Dreiding energy, projections, MMFF94 energy, H bonds, then
 * volume. getResult, getResultMolecule and getResultMolecules read back the values that run left
 * in geometry and the H-bond fields, so run must come first.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Geometry;
import beldetia.calculations.HBondViewer;
import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

public class GeometryPlugin extends CalculatorPlugin {
    /**
     * Type names accepted by setParameters; every token of the "type" property is checked against
     * this list by checkType before any flag is set.
     */
    private static String[] SUPPORTED_TYPES = {"dreidingenergy", "mmff94energy", "distance", "angle", "dihedral", "hindrance",
                                                "minimalprojectionarea", "maximalprojectionarea",
                                                "minimalprojectionradius", "maximalprojectionradius",
                                                "volume", "minz", "maxz"};
    /**
     * Result types reported when setParameters finds no "type" property; otherwise replaced by the
     * parsed tokens in their given order. Volume, distance, angle and dihedral are absent here, so
     * by default they are not reported.
     */
    private Object[] resultTypes = {"dreidingenergy", "hindrance",
                                        "minimalprojectionarea", "maximalprojectionarea",
                                        "minimalprojectionradius", "maximalprojectionradius",
                                        "minz", "maxz"};
    // kcal/mol to kJ/mol conversion factor
    private static final double KCAL_TO_KJ = 4.184;
    /**
     * Returned by getRemark when resultTypes is empty, for example after a "type" property of ""
     * yields zero tokens.
     */
    private static final String NO_TYPE_REMARK = "No calculation type selected in the options dialog.";
    /**
     * Set by run when the conformer search or the MMFF94 step fails; getWarningMessage exposes it
     * only while Geometry holds no 3D molecule.
     */
    private String warningMessage = "";
    private Geometry geometry = null;
    /**
     * "always" makes run search for the lowest energy conformer, "if2D" does so only for input of
     * dimension 2 or less, and any other value uses the input coordinates.
     */
    private String calcForLEConformer = "if2D";
    private boolean calculateEnergy = false;
    private boolean calculateMMFF94Energy = false;
    private boolean mmff94Optimization = false;
    private boolean calculateMoleculeProjections = false;
    /**
     * Zero-based atom indices used by the distance, angle and dihedral results, produced from
     * one-based input by setAtoms.
     */
    private int[] atoms;
    private HBondViewer hbViewer = null;

    private boolean calculateHBondCount = false;
    /**
     * Number of H bonds in conformer 0 found by calculateHBondCouples; zero when none were found.
     */
    private int hbCount = 0;
    /**
     * One two-element array per H bond; the display reads index 0 as acceptor and index 1 as
     * donor. Only replaced when bonds are found.
     */
    private int[][] adCouples = null;
    private boolean hbondsFound = false;

    /**
     * True unless the "energyunit" property names something other than kcal/mol; when false,
     * getResultMolecule converts energies to kJ/mol.
     */
    private boolean kcalUnit = true;
    private boolean calculateVolume = false;

    public GeometryPlugin() {
        geometry = new Geometry();
        hbViewer = new HBondViewer();
    }

    @Override
    public String getProductName() {
        return "Geometry Plugin Group";
    }

    @Override
    public void setParameters(Properties properties) throws PluginException {
        // Each comma-separated token is lower-cased and stripped of whitespace before validation,
        // so " Volume, minZ" yields "volume" and "minz". Flags are only switched on here, never
        // off.
        String s = properties.getProperty("type");
        if (s != null) {
            StringTokenizer st = new StringTokenizer(s, ",");
            // resultTypes is sized to the token count and refilled in token order; with no "type"
            // property the previous list stays.
            resultTypes = new Object[st.countTokens()];
            int counter = 0;
            while (st.hasMoreTokens()) {
                String t = removeWhitespace(st.nextToken().toLowerCase());
                checkType(t, SUPPORTED_TYPES);
                if (t.equals("volume")) {
                    setCalculateVolume(true);
                }
                if (t.equals("dreidingenergy")) {
                    setCalculateEnergy(true);
                }
                if (t.equalsIgnoreCase("mmff94energy")) {
                    setCalculateMMFF94Energy(true);
                }
                if (t.equals("hbondcount")) {
                    setCalculateHBondCount(true);
                }
                // All six projection-based types share the single projection step in run.
                if (t.equals("minimalprojectionarea") || t.equals("maximalprojectionarea") ||
                    t.equals("minimalprojectionradius") || t.equals("maximalprojectionradius") ||
                    t.equals("minz") || t.equals("maxz")) {
                    setCalculateMoleculeProjections(true);
                }

                resultTypes[counter++] = t;
            }
        }
        setDoublePrecision(properties.getProperty("precision"));
        // Defaults when absent: conformer mode "if2D", optimization level 1 parsed with
        // Integer.parseInt, energy unit kcal/mol, and both projection optimization and MMFF94
        // optimization off.
        calcForLEConformer = properties.getProperty("calcforleconformer", "if2D");
        setOptimization(Integer.parseInt(properties.getProperty("optimization", "1")));
        kcalUnit = properties.getProperty("energyunit", "kcal/mol").equalsIgnoreCase("kcal/mol");
        setOptimizeProjection(properties.getProperty("optimizeprojection", "false").equalsIgnoreCase("true"));
        setMMFF94Optimization(properties.getProperty("mmff94optimization", "false").equalsIgnoreCase("true"));

        s = properties.getProperty("atoms");
        if (s != null) {
            // A malformed atom list surfaces as a PluginException instead of a
            // NumberFormatException.
            try {
                setAtoms(StringUtil.parseInts(s));
            } catch (NumberFormatException ex) {
                throw new PluginException("Atoms are not set properly.");
            }
        }
    }

    /**
     * Converts one-based atom numbers to zero-based indices by decrementing each element of the
     * given array in place, so {3, 5} becomes {2, 4}. A value of 0 or less throws, with earlier
     * elements already decremented and the field unchanged.
     */
    private void setAtoms(int[] atoms) throws PluginException {
        for (int i = 0; i < atoms.length; i++) {
            if (--atoms[i] < 0) {
                throw new PluginException("Atoms are not set properly.");
            }
        }
        this.atoms = atoms;
    }

    @Override
    public void setProgressMonitor(MProgressMonitor progressMonitor) {
        // Progress of the Geometry steps is reported to this monitor.
        geometry.setProgressMonitor(progressMonitor);
    }

    /**
     * Sets whether the volume should be calculated.
     */
    public void setCalculateVolume(boolean calculateVolume) {
        this.calculateVolume = calculateVolume;
    }

    /**
     * Matches checkMolecule, which rejects molecules with more than one fragment.
     */
    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    @Override
    public void checkMolecule(Molecule mol) throws PluginException {
        // After the superclass checks, reactions, R-group molecules and multi-fragment molecules
        // are rejected.
        super.checkMolecule(mol);
        if (mol.isReaction()) {
            throw new PluginException("Calculation result is not defined for reactions.");
        }
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
        }
        if (mol.getFragCount() > 1) {
            throw new PluginException("Calculation result is not defined for molecules with multiple fragments.");
        }
    }

    @Override
    protected void setInputMolecule(Molecule mol) throws PluginException {
        // Geometry keeps the molecule; the dimension checks in run read it from there.
        geometry.setMolecule(mol);
    }

    public void setCalculateEnergy(boolean calculateEnergy) {
        this.calculateEnergy = calculateEnergy;
    }

    public void setCalculateMMFF94Energy(boolean calculateEnergy) {
        this.calculateMMFF94Energy = calculateEnergy;
    }
    
    public void setMMFF94Optimization(boolean optimizationMode) {
        this.mmff94Optimization = optimizationMode;    
    }

    public void setCalculateForLEConformer(String calcForLEConformer) {
        this.calcForLEConformer = calcForLEConformer;
    }

    /**
     * Passed straight to Geometry; setParameters supplies 1 when no "optimization" property is
     * given.
     */
    public void setOptimization(int optimization) {
        geometry.setOptimization(optimization);
    }

    private boolean calculateLowestEnergyConformer() {
        return geometry.calculateLowestEnergyConformer();
    }

    public Molecule getLowestEnergyConformer() {
        return geometry.getLowestEnergyConformer();
    }

    @Override
    public void setLicenseEnvironment(String licenseEnv) {
        super.setLicenseEnvironment(licenseEnv);
        // Geometry receives the same license environment as the plugin.
        geometry.setLicenseEnvironment(licenseEnv);
    }

    private void calculateDreidingEnergy() {
        geometry.calculateDreidingEnergy();
    }

    public double getDreidingEnergy() {
        return geometry.dreidingEnergy();
    }

    /**
     * Any exception from the MMFF94 calculation is wrapped in a PluginException. A false return
     * means the calculation reported failure, which run turns into a warning. mmff94Optimization
     * is passed through as the optimization switch.
     */
    private boolean calculateMMFF94EnergyChecked() throws PluginException {
        try {
            return geometry.calculateMMFF94Energy(mmff94Optimization);
        } catch (Exception ex) {
            throw new PluginException(ex);
        }
    }

    public double getMMFF94Energy() {
        return geometry.getMMFF94Energy();
    }

    public double getDistance(int i, int j) {
        return geometry.distance(i, j);
    }

    /**
     * Needs exactly two indices, normally the zero-based atoms field; null or any other length
     * throws.
     */
    public double getDistance(int[] atoms) throws PluginException {
        if (atoms == null || atoms.length != 2) {
            throw new PluginException("Atoms are not set properly for distance calculation.");
        }
        return geometry.distance(atoms[0], atoms[1]);
    }

    public double getAngle(int i, int j, int k) {
        return geometry.angle(i, j, k);
    }

    /**
     * Needs exactly three indices; null or any other length throws.
     */
    public double getAngle(int[] atoms) throws PluginException {
        if (atoms == null || atoms.length != 3) {
            throw new PluginException("Atoms are not set properly for angle calculation.");
        }
        return geometry.angle(atoms[0], atoms[1], atoms[2]);
    }

    public double getDihedral(int i, int j, int k, int l) {
        return geometry.dihedral(i, j, k, l);
    }

    /**
     * Needs exactly four indices; null or any other length throws.
     */
    public double getDihedral(int[] atoms) throws PluginException {
        if (atoms == null || atoms.length != 4) {
            throw new PluginException("Atoms are not properly set for dihedral calculaton.");
        }
        return geometry.dihedral(atoms[0], atoms[1], atoms[2], atoms[3]);
    }

    public double getStericHindrance(int atomIdx) {
        return geometry.stericHindrance(atomIdx);
    }

    public void setCalculateMoleculeProjections(boolean b) {
        this.calculateMoleculeProjections = b;
    }

    public double getMinimalProjectionArea() {
        return geometry.getMinimalArea();
    }

    public double getMaximalProjectionArea() {
        return geometry.getMaximalArea();
    }

    public double getMinimalProjectionRadius() {
        return geometry.getMinimalRadius();
    }

    public double getMaximalProjectionRadius() {
        return geometry.getMaximalRadius();
    }

    public double getVolume() {
        return geometry.getVolume();
    }

    /**
     * Switches Geometry's accurate mode, driven by the "optimizeprojection" property.
     */
    public void setOptimizeProjection(boolean value) {
        geometry.setAccurateMode(value);
    }

    /**
     * Searches the given molecule without conformer generation and reads only conformer 0. hbCount
     * is reset first, so a molecule without H bonds reports zero even after an earlier run found
     * some. Returns true when at least one conformer exists.
     */
    private boolean calculateHBondCouples(Molecule mol){
        boolean hbondFound = false;
        hbCount = 0;
        hbViewer.setTakeConformers(false);
        hbViewer.setMolecule(mol);
        hbViewer.calcDACouples();
        if (hbViewer.getConformerCount() == 0) { // no intramolecular hbond
            hbCount = 0;
        } else {
            hbondFound = true;
            hbCount = hbViewer.getHBondCountOfConformer(0);
            // Each acceptor/donor pair is copied element by element into a new two-element array.
            adCouples = new int[hbCount][];
            for (int i = 0; i < hbCount; i ++){
                adCouples[i] = new int[2];
                adCouples[i][0] = hbViewer.getADCoupleOfConformer(0, i)[0];
                adCouples[i][1] = hbViewer.getADCoupleOfConformer(0, i)[1];
            }
        }
        return hbondFound;
    }

    boolean hasHBonds(){
        return hbCount != 0;
    }

    int getHBondCount(){
        return hbCount;
    }

    /**
     * The index must be below getHBondCount; there is no bounds check here.
     */
    int[] getADCouple(int index){
        return adCouples[index];
    }

    void setCalculateHBondCount(boolean calculateHBondCount){
        this.calculateHBondCount = calculateHBondCount;
    }

    @Override
    public boolean run() throws PluginException {
        checkLicense();
        // && binds tighter than ||, so the conformer search runs when the mode is "if2D" and the
        // input dimension is 2 or less, or when the mode is "always". A 3D input with "if2D" takes
        // the else branch.
        if (calcForLEConformer.equals("if2D") && geometry.getInputMolDim() <= 2 ||
                calcForLEConformer.equals("always")) {
            if (!calculateLowestEnergyConformer()) {
                warningMessage = "Calculation failed.";
                return false;
            }
        } else {
            // Only this branch rejects 0-dimensional input, and only this branch computes the
            // Dreiding energy directly.
            if (geometry.getInputMolDim() == 0) {
                throw new PluginException("Geometry calculation with molecule in 0 dimension format.");
            }
            if (this.calculateEnergy) {
                calculateDreidingEnergy();
            }
        }
        if (calculateMoleculeProjections) {
            // Circle and vector display is enabled before the projection is calculated.
            geometry.setDisplayCirclesAndVectors(true);
            geometry.calculateMoleculeProjection();
        }
        if (calculateMMFF94Energy) {
            // On failure the run stops before H-bond and volume steps.
            if (!calculateMMFF94EnergyChecked()) {
               warningMessage = "MMFF94 energy calculation failed.";
               return false;
            }
        }
        if (calculateHBondCount) {
            // H bonds are searched in the 3D molecule that Geometry holds after the earlier steps.
            hbondsFound = calculateHBondCouples(geometry.get3DMolecule());
        }
        if (calculateVolume) {
            geometry.volume();
        }
        // Reached only when every flagged step finished.
        return true;
    }

    @Override
    public Object getResult(Object type, int atomIdx) throws PluginException {
        // Types are matched case-insensitively. atomIdx is used only by "hindrance"; distance,
        // angle and dihedral use the atoms field. An unknown type throws.
        String typeStr = type.toString();
        if (typeStr.equalsIgnoreCase("dreidingenergy")) {
            return new Double(getDreidingEnergy());
        }
        if (typeStr.equalsIgnoreCase("mmff94energy")) {
            return new Double(getMMFF94Energy());
        }
        if (typeStr.equalsIgnoreCase("hbondcount")) {
            return new Integer(getHBondCount());
        }
        if (typeStr.equalsIgnoreCase("distance")) {
            return new Double(getDistance(atoms));
        }
        if (typeStr.equalsIgnoreCase("angle")) {
            return new Double(getAngle(atoms));
        }
        if (typeStr.equalsIgnoreCase("dihedral")) {
            return new Double(getDihedral(atoms));
        }
        if (typeStr.equalsIgnoreCase("hindrance")) {
            return new Double(getStericHindrance(atomIdx));
        }
        if (typeStr.equalsIgnoreCase("minimalprojectionarea")) {
            return new Double(getMinimalProjectionArea());
        }
        if (typeStr.equalsIgnoreCase("maximalprojectionarea")) {
            return new Double(getMaximalProjectionArea());
        }
        if (typeStr.equalsIgnoreCase("minimalprojectionradius")) {
            return new Double(getMinimalProjectionRadius());
        }
        if (typeStr.equalsIgnoreCase("maximalprojectionradius")) {
            return new Double(getMaximalProjectionRadius());
        }
        if (typeStr.equalsIgnoreCase("volume")) {
            return new Double(getVolume());
        }
        if (typeStr.equalsIgnoreCase("minz")) {
            return new Double(getMinZ());
        }
        if (typeStr.equalsIgnoreCase("maxz")) {
            return new Double(getMaxZ());
        }
        throw new PluginException("Unknown type: " + type);
    }

    public double getMaxZ(){
        return geometry.getMaxZ();
    }

    public double getMinZ(){
        return geometry.getMinZ();
    }

    /**
     * A null string keeps the current atoms; the call then delegates with atomIdx 0, which only
     * "hindrance" would read.
     */
    public Object getResult(Object type, String atoms) throws PluginException {
        if (atoms != null) {
            try {
                setAtoms(StringUtil.parseInts(atoms));
            } catch (NumberFormatException ex) {
                throw new PluginException("Atoms are not set properly.");
            }
        }
        return getResult(type, 0);
    }

    @Override
    public String getResultAsString(Object type, int atomIdx, Object result) throws PluginException {
        // Doubles use the precision given through setDoublePrecision, Integers plain decimal, and
        // Molecules SDF text.
        if (result instanceof Double) {
            return format(((Double) result).doubleValue());
        } else if (result instanceof Integer) {
            return String.valueOf(((Integer) result).intValue());
        } else if (result instanceof Molecule) {
            return ((Molecule) result).toFormat("sdf:-a");
        } else {
            throw new PluginException("Result should be a double, integer \n" +
                                      " or molecule object instead of: " + result);
        }
    }

    public int getResultCount(Object type) {
        // domain 1: atom, domain 2: molecule
        return (getResultDomain(type) == 1 ? getAtomCount() : 1);
    }

    public int getResultDomain(Object type) {
        // Only "hindrance" is per-atom (domain 1); every other type is per-molecule (domain 2).
        return (type.toString().equalsIgnoreCase("hindrance") ? 1 : 2);
    }

    public Object[] getResultTypes() {
        return resultTypes;
    }

    public String getTypeString(Object type) {
        // Lower-cased once for matching; unknown types return the original string unchanged as
        // their label.
        String typeStr = type.toString().toLowerCase();
        if (typeStr.equals("dreidingenergy")) {
            return "Dreiding energy";
        }
        if (typeStr.equalsIgnoreCase("mmff94energy")) {
            return "MMFF94 energy";
        }
        if (typeStr.equals("hbondcount")) {
            return "Intramolecular H bond count";
        }
        if (typeStr.equals("distance")) {
            return "Distance";
        }
        if (typeStr.equals("angle")) {
            return "Angle";
        }
        if (typeStr.equals("dihedral")) {
            return "Dihedral";
        }
        if (typeStr.equals("hindrance")) {
            return "Steric hindrance";
        }
        if (typeStr.equals("minimalprojectionarea")) {
            return "Minimal projection area";
        }
        if (typeStr.equals("maximalprojectionarea")) {
            return "Maximal projection area";
        }
        if (typeStr.equals("minimalprojectionradius")) {
            return "Minimal projection radius";
        }
        if (typeStr.equals("maximalprojectionradius")) {
            return "Maximal projection radius";
        }
        if (typeStr.equals("maxz")) {
            return "Length perpendicular to the max area";
        }
        if (typeStr.equals("minz")) {
            return "Length perpendicular to the min area";
        }
        if (typeStr.equals("volume")) {
            return "van der Waals volume";
        }
        return type.toString();
    }

    public Molecule getResultMolecule() throws PluginException {
        // returns the molecule with properties filled with molecule domain result types (i.e. dreidingenergy)
        Molecule m = geometry.get3DMolecule();
        // No 3D molecule means no result molecule.
        if (m == null) {
            return null;
        }
        // Clearing first leaves only this call's values as properties.
        m.clearProperties();
        for (int i = 0; i < resultTypes.length; i++) {
            Object type = resultTypes[i];
            if (getResultDomain(type) == 2) {
                Object result = getResult(type, 0);
                if (type.toString().toLowerCase().equals("dreidingenergy")) {
                    // Energies are stored as text with their unit; for kJ/mol the raw value is
                    // converted before formatting, so 10 kcal/mol becomes 41.84 kJ/mol.
                    if (!kcalUnit) {
                        m.setProperty(type.toString(), format(getDreidingEnergy() * KCAL_TO_KJ) + " kJ/mol");
                    } else {
                        m.setProperty(type.toString(), getResultAsString(type, 0, result) + " kcal/mol");
                    }
                } else if (type.toString().toLowerCase().equals("mmff94energy")) {
                    if (!kcalUnit) {
                        m.setProperty(type.toString(), format(getMMFF94Energy() * KCAL_TO_KJ) + " kJ/mol");
                    } else {
                        m.setProperty(type.toString(), getResultAsString(type, 0, result) + " kcal/mol");
                    }
                } else {
                    m.setProperty(type.toString(), getResultAsString(type, 0, result));
                }
            }
        }
        // Null when no per-molecule type was requested.
        return (m.getPropertyCount() > 0 ? m : null);
    }

    @Override
    public Molecule[] getResultMolecules() throws PluginException {
        // returns molecules by result types;
        // the first molecule contains all props with molecule domain
        // other molecules have the calculated values as the atom labels
        // stored in properties with result type's name
        ArrayList molList = new ArrayList();
        // The molecule with per-molecule results, if any, comes first in the returned array.
        Molecule m = getResultMolecule();
        if (m != null) {
            molList.add(m);
        }

        for (int i = 0; i < resultTypes.length; i++) {
            Object type = resultTypes[i];
            if (getResultDomain(type) == 1) {
                // Each per-atom type gets its own display molecule: an empty property named after
                // the type, and each atom's formatted value as its extra label.
                Molecule disp = getDisplayMolecule();
                disp.clearProperties();
                disp.setProperty(type.toString(), "");
                for (int j = disp.getAtomCount() - 1; j >= 0; j--) {
                    Object result = getResult(type, j);
                    String resultStr = getResultAsString(type, j, result);
                    disp.getAtom(j).setExtraLabel(resultStr);
                }
                molList.add(disp);
            }
        }
        // Null when neither kind of result was produced.
        if (molList.size() == 0) {
            return null;
        }
        Molecule[] molArr = new Molecule[molList.size()];
        molList.toArray( molArr );
        return molArr;
    }

    public String getRemark() {
        return (resultTypes == null || resultTypes.length == 0 ? NO_TYPE_REMARK : null);
    }

    public String getWarningMessage() {
        // The warning is shown only when run left no 3D molecule.
        return (geometry.get3DMolecule() == null ? warningMessage : "");
    }

    public boolean isMultiThreadedRunEnabled() {
        // run and the getters share state held in geometry and the H-bond fields.
        return false;
    }

    public void standardize(Molecule mol) {
        // Sgroups are ungrouped on the passed molecule itself.
        mol.ungroupSgroups();
    }
}
