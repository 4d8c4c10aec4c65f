package beldetia.marvin.calculations;

import beldetia.calculations.HBondViewer;
import beldetia.calculations.clean.Clean3D;
import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MPolyline;

import java.awt.Color;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Generates conformers, a single lowest-energy conformer, or a validity flag, chosen by mode in
 * setParameters.
 */
public class ConformerPlugin extends CalculatorPlugin {

    private static final int MODE_GENERATE = 0;
    private static final int MODE_LOWEST_ENERGY = 1;
    private static final int MODE_CHECK_VALID = 2;

    public static final int OPTIMIZATION_VERY_LOOSE = 0;
    public static final int OPTIMIZATION_NORMAL = 1;
    public static final int OPTIMIZATION_STRICT = 2;
    public static final int OPTIMIZATION_VERY_STRICT = 3;

    private static final Color BOND_COLOR = Color.cyan.darker();

    /** Rate of kJ per kCal. */
    private static final double KJ_PER_KCAL = 4.184;

    /** Description of mode: generation or finding lowest energy conformer. */
    int mode = MODE_GENERATE;

    /** Warning message for calculations. */
    private String warningMessage = "";

    /** Supported result types in getResult(s) method. */
    private static String[] SUPPORTED_TYPES = {"structure", "structures", "count", "hasvalidconformer"};

    /** Actual types in getResult(s) method. */
    private Object[] resultTypes = {SUPPORTED_TYPES[1]};

    /** Type of displaying conformer(s). */
    private String displayOptions = "conformers";

    private Molecule inputMolecule = null;

    /** Lowest energy conformer. */
    private Molecule lowestEnergyConformer = null;

    /** Conformers. */
    private Molecule[] conformers = null;

    /** Count of conformers. */
    private int conformerCount = 0;

    /** MMFF94 setting. */
    private String forceFieldOption = "";

    private boolean multiFragment = false;

    /** Prehydrogenization on/off. */
    private String prehydrogenizeOption = "";

    /** Hyperfine on/off. */
    private String hyperfineOption = "";

    /** Maximum number of conformers. */
    private String maxConformers = "100";

    /** Time limit. */
    private String timeLimit = "900";

    /** Optimization. */
    private String optimization = "1";

    /** Diversity. */
    private String diversity = "0.1";

    /** Cache for the result of validity check. */
    private boolean hasValidConformer;

    /** Progress monitor or null. */
    private MProgressMonitor progressMonitor = null;

    /** Object used to find hydrogen bonds. */
    private HBondViewer hbondViewer = null;

    /** Indicator of calculating hydrogen bonds needed or not. */
    private boolean hbondsRequested = false;

    /** Count of hydrogen bonds in conformers. */
    private int[] hbondCounts = null;

    /** Array for storing (heavy-)atom pairs which form a hydrogen bond. */
    private int[][][] hbondCouples = null;

    /** Indicates whether hydrogen bonds has been calculated or not. */
    private boolean hbondsCalculated = false;

    /** Flag indicating whether energy unit in kcal or not. */
    private boolean energyInKcal = true;

    public ConformerPlugin() {
        super();
        hbondViewer = new HBondViewer();
    }


    public String getProductName() {
        return "Conformation Plugin Group";
    }


    /**
     * Returns true only if multiFragment is set to true and forcefield is mmff94.
     * @return true if the plugin allows multiFragment generation
     */
    public boolean handlesMultiFragmentMolecules() {
        return multiFragment && forceFieldOption.equalsIgnoreCase("[mmff94]");
    }

    public void setProgressMonitor(final MProgressMonitor progressMonitor) {
        this.progressMonitor = progressMonitor;
    }


    /**
     * Sets parameters to calculate result.
     *
     * @param confParamsProp
     *            containts necessary parameters for this calculation.
     */
    public void setParameters(final Properties confParamsProp) throws PluginException {
        // Mode is reset first; a later "hasvalidconformer" type or leconformercalculation flag
        // overrides it, and leconformercalculation wins because it is applied after the type loop.
        mode = MODE_GENERATE;

        // Sets the calculation type.
        String val = confParamsProp.getProperty("type");

        if (val != null) {
            final StringTokenizer st = new StringTokenizer(val, ",");
            // Sized from the token count before checking, so an unsupported type throws with the
            // array only partly filled.
            resultTypes = new Object[st.countTokens()];
            int i = 0;

            while (st.hasMoreTokens()) {
                val = st.nextToken();
                checkType(val, SUPPORTED_TYPES);
                resultTypes[i++] = val;

                if (val.equalsIgnoreCase("hasvalidconformer")) {
                    mode = MODE_CHECK_VALID;
                }
            }
        }

        // If force field set to mmff94.
        setMMFF94("mmff94".equalsIgnoreCase(confParamsProp.getProperty("forcefield")));

        multiFragment =
            "true".equalsIgnoreCase(confParamsProp.getProperty("multifrag"));

        // Optimization level.
        optimization = confParamsProp.getProperty("optimization", "1");

        // Maximum number of conformers.
        maxConformers = confParamsProp.getProperty("maxconformers", "100");

        // Time limit.
        timeLimit = confParamsProp.getProperty("timelimit", "900");

        // Diversity.
        diversity = confParamsProp.getProperty("diversity", "0.1");

        // Hyperfine setting.
        setHyperfine("true".equalsIgnoreCase(confParamsProp.getProperty("hyperfine", "")));
        setLowestEnergyConformerCalculation("true".equalsIgnoreCase(confParamsProp.getProperty("leconformercalculation")));

        hbondsRequested =
            "true".equalsIgnoreCase(confParamsProp.getProperty("hbonds"));

        // Prehydrogenization setting.
        setPrehydrogenize("true".equalsIgnoreCase(confParamsProp.getProperty("prehydrogenize", "true")));

        // Display options.
        displayOptions = confParamsProp.getProperty("displayoptions",
            "conformers");

        // Energy unit.
        energyInKcal = confParamsProp.getProperty("energyunit", "kcal/mol").
        equalsIgnoreCase("kcal/mol");
    }


    /**
     * Check molecule to calculation.
     * @param molecule molecule
     * @throws PluginException if there is problem during check
     */
    public void checkMolecule(final Molecule molecule) throws PluginException {
        if (molecule.isQuery()) {
            throw new PluginException(getQueryMoleculeErrorMessage(molecule));
        } else if (containsPseudoAtom(molecule)) {
            throw new PluginException(
                "Calculation result is not defined for molecules with pseudo atoms.");
        } else if (containsSRUSgroup(molecule)) {
            throw new PluginException(
                "Calculation result is not defined for molecules with SRU S-groups.");
        } else if (molecule.isReaction()) {
            throw new PluginException(
                "Calculation result is not defined for reactions.");
        } else if (isRgrouped(molecule)) {
            throw new PluginException(
                "Calculation result is not defined for molecules with R-groups.");
        }
    }


    /**
     * Sets input molecule.
     */
    protected void setInputMolecule(final Molecule inputMolecule)
    throws PluginException {
        this.inputMolecule = inputMolecule;
    }


    /**
     * Calculate result.
     * @return true if a conformer could be generated properly
     * otherwise return false.
     */
    public boolean run() throws PluginException {
        // Results from a previous run are not cleared here; conformers and conformerCount keep old
        // values if this run returns false early in some paths.
        checkLicense();

        if (mode == MODE_GENERATE) {
            if (!cleanWithConformerSearch(inputMolecule)) {
                return false;
            }
        } else if (mode == MODE_LOWEST_ENERGY) {
            if (!cleanLowestEnergy(inputMolecule)) {
                return false;
            }
        } else if (mode == MODE_CHECK_VALID) {
            hasValidConformer = checkValidConformer(inputMolecule);
        }

        // Not in check-valid mode, which makes no conformers.
        if (hbondsRequested) {
            hbondsCalculated = mode != MODE_CHECK_VALID && calculateHBonds(conformers);
        }

        return true;
    }


    public void setMMFF94(final boolean mmff94) {
        if (mmff94) {
            forceFieldOption = "[mmff94]";
        } else {
            forceFieldOption = "";
        }
    }


    public void setLowestEnergyConformerCalculation(final boolean le) {
        if (le) {
            mode = MODE_LOWEST_ENERGY;
        }
    }


    public void setMaxNumberOfConformers(final int maxConformers) {
        this.maxConformers = Integer.toString(maxConformers);
    }


    public void setTimelimit(final int timeLimit) {
        this.timeLimit = Integer.toString(timeLimit);
    }


    public void setDiversity(final double diversity) {
        this.diversity = Double.toString(diversity);
    }


    /**
     * Accepts only 0 to 3, matching the OPTIMIZATION_* constants used by optimizeWithMMFF94.
     */
    public void setOptimization(final int optimization) throws PluginException {
        if ((optimization < OPTIMIZATION_VERY_LOOSE) ||
                (optimization > OPTIMIZATION_VERY_STRICT)) {
            throw new PluginException("Optimization value must be 0, 1, 2 or 3.");
        }

        this.optimization = Integer.toString(optimization);
    }


    public void setPrehydrogenize(final boolean prehydrogenize) {
        if (prehydrogenize) {
            prehydrogenizeOption = "[prehydrogenize]";
        } else {
            prehydrogenizeOption = "";
        }
    }



    public void setHyperfine(final boolean hyperfine) {
        if (hyperfine) {
            hyperfineOption = "[hyperfine]";
        } else {
            hyperfineOption = "";
        }
    }


    private Molecule[] calculateConformers(final Molecule molecule)
    throws PluginException {
        final Clean3D clean3d = new Clean3D();
        return clean3d.calcConformers(molecule);
    }



    /**
     * Searches conformers with the Cleaner topic.
     */
    private boolean cleanWithConformerSearch(final Molecule molecule)
    throws PluginException {
        // Cleans a copy so the input molecule keeps its coordinates.
        final Molecule tmp = molecule.cloneMoleculeWithDocument();
        // maxConformers is passed twice, in both braces of [ca]. Example with defaults:
        // "c3[ca]{100}{100}[timelimit]{900}L{1}[diversity]{0.1}E".
        final String options = "c3" + prehydrogenizeOption + forceFieldOption +
            hyperfineOption + "[ca]{" + maxConformers + "}{" + maxConformers +
            "}[timelimit]{" + timeLimit + "}L{" + optimization + "}" +
            "[diversity]{" + diversity + "}E";
        tmp.clean(3, options, progressMonitor);

        // The cleaner reports failure through the "Energy" property rather than an exception.
        final String val = tmp.getProperty("Energy");

        if (val != null) {
            if (val.equals("CLEAN3D_ABORTED")) {
                warningMessage = "Timelimit exceeded or calculation aborted by user.";
                conformerCount = 0;
                return false;
            } else if (val.equals("CLEAN3D_FAILED")) {
                warningMessage = "No valid conformer or structure generation failed.";
                conformerCount = 0;
                return false;
            }
        }

        conformers = calculateConformers(tmp);

        if (conformers != null) {
            conformerCount = conformers.length;
        }

        if (conformerCount == 0) {
            warningMessage = "No conformers.";
        }

        return true;
    }


    /**
     * Searches for the structure with the lowest energy.
     * @return true if a lowest energy conformer could be generated properly
     * otherwise returns false.
     */
    private boolean cleanLowestEnergy(final Molecule molecule)
    throws PluginException {
        lowestEnergyConformer = molecule.cloneMoleculeWithDocument();

        // Empty input is rejected before cleaning.
        if ((lowestEnergyConformer == null) || lowestEnergyConformer.isEmpty()) {
            warningMessage = "Empty molecule.";
            return false;
        }

        // The new clean String: c3 (2D->3D) + forceField + fine optimization).
        final String options = "c3" + prehydrogenizeOption + forceFieldOption +
            hyperfineOption + "S{fine}L{" + optimization +
            "}[timelimit]{" + timeLimit + "}E";

        lowestEnergyConformer.clean(3, options, progressMonitor);

        final String val = lowestEnergyConformer.getProperty("Energy");

        // Assumes clean always sets "Energy"; a null value would throw here, unlike the null check
        // in cleanWithConformerSearch.
        if (val.equals("CLEAN3D_ABORTED")) {
            warningMessage = "Timelimit exceeded or calculation aborted by user.";
            lowestEnergyConformer = null;
            conformerCount = 0;
            return false;
        } else if (val.equals("CLEAN3D_FAILED")) {
            warningMessage = "No valid conformer or structure generation failed.";
            lowestEnergyConformer = null;
            conformerCount = 0;
            return false;
        }

        // Extra MMFF94 minimisation only for the multi-fragment case that
        // handlesMultiFragmentMolecules accepts.
        if (multiFragment && forceFieldOption.equalsIgnoreCase("[mmff94]")) {
            optimizeWithMMFF94(lowestEnergyConformer);
        }

        conformerCount = 1;

        conformers = new Molecule[] {lowestEnergyConformer};

        return true;
    }


    /**
     * Checks validity of conformer with a single cleaner call.
     * @param molecule molecule whose conformer being checked
     * @return true if the molecule has a valid conformer,
     *         false otherwise
     * @throws PluginException unspecified problem
     */
    private boolean checkValidConformer(final Molecule molecule)
    throws PluginException {
        // Asks for just one conformer, which is enough to show one exists.
        final String opts = "[ca]{1}{1}E";
        final Molecule mol = molecule.cloneMolecule();
        mol.clean(3, opts, null);

        final String energy = mol.getProperty("Energy");

        if (energy.equals("CLEAN3D_ABORTED")) {
            return false;
        } else if (energy.equals("CLEAN3D_FAILED")) {
            return false;
        }

        return true;
    }


    public boolean hasValidConformer() throws PluginException {
        return hasValidConformer;
    }


    /**
     * Returns the lowest energy conformer.
     * @return the lowest energy conformer
     */
    public Molecule getLowestEnergyConformer() {
        return lowestEnergyConformer;
    }

    /**
     * Returns the energy of the lowest energy conformer.
     * @return the energy of the lowest energy conformer
     */
    public double getEnergy() {
        // Throws if no lowest-energy conformer was made, or if "Energy" is not numeric.
        return Double.parseDouble(lowestEnergyConformer.getProperty("Energy"));
    }

    /**
     * Returns the energy of a conformer.
     * @param index index of a conformer (starts with 0)
     * @return the energy of the conformer
     */
    public double getEnergy(final int index) {
        return Double.parseDouble(conformers[index].getProperty("Energy"));
    }

    /**
     * Calculates hydrogen bonds in conformers.
     * @param molecules conformers
     * @return true if at least one of conformers has
     * intramolecular hydrogen bond; otherwise false
     */
    private boolean calculateHBonds(final Molecule[] molecules) {
        boolean hasHBond = false;
        hbondCounts = new int[molecules.length];
        hbondCouples = new int[molecules.length][][];
        // Each conformer is analysed alone, so only conformer 0 of the viewer is read below.
        hbondViewer.setTakeConformers(false);

        for (int i = 0; i < molecules.length; i++) {
            hbondViewer.setMolecule(molecules[i]);
            hbondViewer.calcDACouples();

            if (hbondViewer.getConformerCount() == 0) {
                hbondCounts[i] = 0;
            } else {
                hasHBond = true;
                hbondCounts[i] = hbondViewer.getHBondCountOfConformer(0);
                // Entries for conformers without hydrogen bonds stay null; callers check hasHBonds
                // first.
                hbondCouples[i] = new int[hbondCounts[i]][];

                for (int j = 0; j < hbondCounts[i]; j++) {
                    hbondCouples[i][j] = new int[2];
                    hbondCouples[i][j][0] =
                        hbondViewer.getADCoupleOfConformer(0, j)[0];
                    hbondCouples[i][j][1] =
                        hbondViewer.getADCoupleOfConformer(0, j)[1];
                }
            }
        }

        return hasHBond;
    }


    /**
     * Minimizes molecular structure using MMFF94.
     */
    private boolean optimizeWithMMFF94(final Molecule mol) {
        // Skipped for single-fragment molecules, where the clean options already optimise.
        if (mol.getFragCount(0) > 1) {
            double gradientRMSLimit = 0.00001;
            // The switch maps levels 0..3 to RMS gradient limits 1e-3..1e-6; other values keep
            // 1e-5.
            final int iOpt = Integer.parseInt(optimization);

            switch (iOpt) {
            case OPTIMIZATION_VERY_LOOSE:
                gradientRMSLimit = 0.001;
                break;
            case OPTIMIZATION_NORMAL:
                gradientRMSLimit = 0.0001;
                break;
            case OPTIMIZATION_STRICT:
                gradientRMSLimit = 0.00001;
                break;
            case OPTIMIZATION_VERY_STRICT:
                gradientRMSLimit = 0.000001;
                break;
            default:
                break;
            }

            final MMFF94 mmff94 = new MMFF94();
            mmff94.init(mol);
            mmff94.setGradientRMSLimit(gradientRMSLimit);
            try {
                mmff94.optimize();
            } catch (final GradientOptimization.GradientOptimizationException ex) {
                return false;
            }
            // Stores the new energy so getEnergy and the display labels reflect the MMFF94 result.
            mmff94.getMoleculeWithLastUsedCoordinates().
            setProperty("Energy", "" + mmff94.getEnergy());
        }

        return true;
    }


    /**
     * Checks whether a conformer has intramolecular hydrogen bond.
     *
     * @return true if intramolecular hydrogen bond is possible
     */
    boolean hasHBonds(final int conformerIdx) {
        return hbondCounts[conformerIdx] != 0;
    }


    /**
     * Returns the hydrogen bond count of a conformer.
     * @param conformerIdx index of a conformer
     * @return counts of hydrogen bonds of the conformer
     */
    int getHBondCount(final int conformerIdx) {
        return hbondCounts[conformerIdx];
    }


    /**
     * Returns the ith hydrogen bond of a conformer.
     * @param conformerIdx index of a conformer
     * @param hbondIdx index of a hydrogen bond
     * @return array of atom indices of the specified hydrogen bond stored as
     * a two integer element array
     */
    int[] getHBondCouple(final int conformerIdx, final int hbondIdx) {
        return hbondCouples[conformerIdx][hbondIdx];
    }


    /**
     * Sets hydrogen bond calculation.
     * @param calculateHbonds if true hydrogen bonds are calculated
     */
    void setHBondsRequested(final boolean calculateHbonds) {
        hbondsRequested = calculateHbonds;
    }


    /**
     * Returns true if hydrogen bonds are calculated in the conformers.
     * @return true if hydrogen bonds are calculated
     */
    boolean showHBonds() {
        return (hbondsRequested && hbondsCalculated);
    }


    public PluginMDocSource getResultSource() throws PluginException {
        return new ResultSource(new ResultIterator(), countConformers());
    }


    /**
     * Returns the number of conformers generated.
     * @return the number of conformers
     */
    public int getConformerCount() {
        return countConformers();
    }


    /**
     * Returns the number of conformers generated
     * @return number of conformers
     */
    int countConformers() {
        return conformerCount;
    }


    /**
     * Returns a conformer of a molecule.
     * @param index of the conformer (starting at 0)
     * @return conformer molecule
     */
    public Molecule getConformer(final int index) {
        // Clears the conformer descriptor on the stored molecule itself, not a copy, so later
        // fetches also lack it.
        final Molecule result = fetchConformer(index);
        result.setProperty("Clean3DConformersDescriptor", null);
        return result;
    }


    /**
     * Returns a conformer of a molecule.
     * @param index of the conformer (starting at 0)
     * @return conformer molecule
     */
    Molecule fetchConformer(final int index) {
        return conformers[index];
    }


    /**
     * Returns an array of conformers of a molecule.
     * @return array of conformers
     */
    public Molecule[] getConformers() {
        final Molecule[] result = fetchConformers();
        for (int index = 0; index < result.length; index++) {
            result[index].setProperty("Clean3DConformersDescriptor", null);
        }
        return result;
    }


    /**
     * Returns an array of conformers of a molecule.
     * @return array of conformers
     */
    Molecule[] fetchConformers() {
        return conformers;
    }


    public Object[] getResultTypes() {
        return resultTypes;
    }


    public String getTypeString(final Object type) {
        final String t = type.toString().toLowerCase();

        if (t.equals("structure")) {
            return "Conformer";
        } else if (t.equals("structures")) {
            return "Conformers";
        } else if (t.equals("count")) {
            return "Conformer count";
        } else if (t.equals("hasvalidconformer")) {
            return "Has valid conformer";
        } else {
            return type.toString();
        }
    }


    public int getResultDomain(final Object type) {
        return 4;
    }


    public int getResultCount(final Object type) {
        // Only "structure" yields one result per conformer; every other type is a single result.
        return type.toString().equalsIgnoreCase("structure") ? getConformerCount() : 1;
    }


    public Object getResult(final Object type, final int index) throws PluginException {
        final String t = type.toString();

        if (t.equalsIgnoreCase("structure")) {
            return fetchConformer(index);
        } else if (t.equalsIgnoreCase("structures")) {
            return fetchConformers();
        } else if (t.equalsIgnoreCase("count")) {
            return new Integer(countConformers());
        } else if (t.equalsIgnoreCase("hasvalidconformer")) {
            return new Boolean(hasValidConformer());
        } else {
            throw new PluginException("Unknown type: " + type);
        }
    }


    public String getResultAsString(final Object type, final int index,
                                    final Object result) throws PluginException {
        if (result instanceof Molecule) {
            return ((Molecule) result).toFormat("sdf:-a");
        } else if (result instanceof Molecule[]) {
            final Molecule[] molecules = (Molecule[]) result;
            StringBuffer value = new StringBuffer();

            for (int i = 0; i < molecules.length; i++) {
                value = value.append(molecules[i].toFormat("sdf:-a"));
            }

            return new String(value);
        } else if (result instanceof Boolean) {
            return String.valueOf(((Boolean) result).booleanValue());
        } else if (result instanceof Integer) {
            return result.toString();
        } else {
            throw new PluginException("Result should be a molecule, integer or boolean object\n" + "instead of: " + result);
        }
    }


    public String getWarningMessage() {
        // The warning shows only when no conformers exist, so a stale message is hidden after a
        // successful run.
        return (getConformerCount() == 0) ? warningMessage : "";
    }


    public void standardize(final Molecule molecule) {
        molecule.ungroupSgroups();
    }



    private class ResultSource extends PluginMDocSource {

        public ResultSource(final Iterator molIter, final int molCount) {
            super(molIter, molCount);
        }

        public String getDocLabel(final int pos, final MDocument doc) {
            final Molecule conformer = (Molecule) doc.getMainMoleculeGraph();
            double energy;

            // Energy is stored in kcal/mol; kJ is derived and rounded to two decimals, e.g. 1.5
            // kcal gives 6.28 kJ/mol.
            if (!energyInKcal) {
                energy =
                    Math.rint(KJ_PER_KCAL * Double.parseDouble(conformer.
                        getProperty("Energy")) * 100) / 100.;
                return "Conf: " + String.valueOf(pos + 1) + "  Energy: " + energy +
                " kJ/mol";
            }

            energy = Math.rint(Double.parseDouble(conformer.getProperty("Energy")) * 100) /
            100.;
            return "Conf: " + String.valueOf(pos + 1) + "  Energy: " + energy +
            " kcal/mol";
        }
    }



    private class ResultIterator implements Iterator {

        private int position = 0;

        public boolean hasNext() {
            return position < countConformers();
        }

        public Object next() {
            if (hasNext()) {
                final Molecule molecule = fetchConformer(position);
                final MDocument doc = getDocument(molecule);

                // Hydrogen-bond lines are drawn only in "conformers" display mode and only when
                // they were requested and found.
                if (displayOptions.equals("conformers")) {
                    molecule.setProperty("Clean3DConformersDescriptor", null);
                    if (showHBonds() && hasHBonds(position)) {
                        final int count = getHBondCount(position);
                        for (int i = 0; i < count; i++) {
                            final int[] atomPairIndices =
                                getHBondCouple(position, i);
                            final MolAtom atom1 =
                                molecule.getAtom(atomPairIndices[0]);
                            final MolAtom atom2 =
                                molecule.getAtom(atomPairIndices[1]);
                            final MPolyline line = new MPolyline(
                                new MAtomSetPoint(new MolAtom[] {atom1}),
                                new MAtomSetPoint(new MolAtom[] {atom2}));
                            line.setColor(BOND_COLOR);
                            line.setThickness(0.04);
                            doc.addObject(line);
                        }
                    }
                }

                position++;

                return doc;
            }

            return null;
        }

        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException(
            "Element removal is not supported.");
        }
    }
}
