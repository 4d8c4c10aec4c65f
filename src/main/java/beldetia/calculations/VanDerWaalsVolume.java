package beldetia.calculations;

import beldetia.calculations.clean.Cleaner;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Calculates the Van der Waals volume of a molecule.
 */
public class VanDerWaalsVolume implements Licensable {

    private Molecule molecule;
    /** Options for 3D clean. */
    private String generate3DOptions = "";
    /** The result of the calculation. */
    private double volume = 0;

    /** License environment. */
    private String licenseEnvironment = "";

    /**
     * Per-atom volume for carbon, added as is instead of a sphere from the periodic-table radius,
     * so bond overlaps are still subtracted from it.
     */
    private static final double CARBON_VOLUME = 20.579526276115534;

    private static final double HYDROGEN_VOLUME = 7.2382294738708834;

    /**
     * Checks license to execute.
     * @exception LicenseException
     * @see beldetia.license.LicenseHandler
     */
    /*package protected*/final void checkLicense3()
        throws LicenseException {
        LicenseHandler.getInstance().checkLicense(
            "Geometry Plugin Group", licenseEnvironment);
    }

    //--------------------------------------------------
    /**Implements Licensable interface.
     * Tests if licensed to use the plugin.
     */
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(
            "Geometry Plugin Group", licenseEnvironment);
    }

    /**
     * Sets environment type for product key license configuration file
     * @param environment
     * @see beldetia.license.Licensable
     */
    public void setLicenseEnvironment(final String environment) {
        licenseEnvironment = environment;
    }

    /**
     * Mutates the caller's molecule: anything not already 3D is cleaned to 3D in place, because
     * bond lengths below must be 3D distances.
     */
    public void setMolecule(final Molecule mol) {
        if (mol.getDim() != 3) {
            // Uses the options set at call time, so setGenerate3Dopts must be called before
            // setMolecule to take effect.
            Cleaner.clean(mol, 3, generate3DOptions);
        }
        this.molecule = mol;
    }

    /** Sets the options used for 3D cleaning of input molecules
     * which are not 3D structures.
     * The default is "".
     * @param opts the options of the 3D clean
     */
    public void setGenerate3Dopts(final String opts) {
        generate3DOptions = opts;
    }

    /**
     * Volume of a sphere.
     * @param  radius the radious of the sphere.
     * @return the volume of the sphere.
     */
    private double sphereVolume(final double radius) {
        return 4 * radius * radius* radius * Math.PI / 3.0;
    }

    /**
     * Volume of sphere cap.
     * @param  radius1 the radious of the first sphere.
     * @param  radius2 the radious of the second sphere.
     * @param  bondLength the distance of the two sphere centers.
     * @return the volume of the overlap
     */
    private double sphereOverlapVolume(final double radius1,
                                       final double radius2,
                                       final double bondLength) {

        // del1 and del2 are negatives of each other; both are kept to mirror the two terms of the
        // lens formula.
        final double del1 = bondLength - radius1;
        final double del2 = radius1 - bondLength;

        // Volume of the lens where two spheres at distance bondLength intersect. Divides by
        // bondLength cubed, so a zero-length bond gives an infinite or NaN result.
        return Math.PI / (24 * bondLength * bondLength * bondLength) * (
                  (
                      (del1 * del1 - radius2 * radius2) *
                      (del1 * del1 - radius2 * radius2) *
                      (bondLength * bondLength + 4 * bondLength * radius1 +
                          radius1 * radius1 - radius2 * radius2)
                  ) + (
                      (bondLength + radius1 - radius2) *
                      (bondLength + radius1 - radius2) *
                      (del2 + radius2) * (del2 + radius2) *
                      (
                          bondLength * bondLength + 4 * bondLength * radius2 -
                          radius1 * radius1 + radius2 * radius2
                      )
                  )
        );

    }

    /**
     * Requires setMolecule first; molecule is null otherwise. Volume is reset each call, so
     * repeated runs do not accumulate.
     */
    public void run() {
        checkLicense3();
        volume = 0;

        // First pass sums one full sphere (or fixed value for H and C) per atom, regardless of
        // bonding.
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            final int atno = molecule.getAtom(i).getAtno();

            if (atno == 1) {
                volume = volume + HYDROGEN_VOLUME;
            } else if (atno == 6) {
                volume = volume + CARBON_VOLUME;
            } else {
                final double vdwr = PeriodicSystem.getVanDerWaalsRadius(atno);
                volume = volume + sphereVolume(vdwr);
            }
        }


        // Second pass subtracts the pairwise overlap once per bond; overlaps between non-bonded
        // atoms are not removed.
        for (int i = 0; i < molecule.getBondCount(); i++) {
            final MolBond b = molecule.getBond(i);
            final double vdwr1 =
                PeriodicSystem.getVanDerWaalsRadius(b.getAtom1().getAtno());
            final double vdwr2 =
                PeriodicSystem.getVanDerWaalsRadius(b.getAtom2().getAtno());

            volume =
                volume -
                sphereOverlapVolume(vdwr1, vdwr2, b.getLength()) ;
        }

    }

    public double getVolume() {
        return volume;
    }

}
