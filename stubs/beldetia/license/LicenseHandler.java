/*
 * Stand-in for the host platform's licence manager. The licence server is not here, so it
 * always refuses: no product is licensed, whatever the environment.
 */
package beldetia.license;

public class LicenseHandler {

    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    public boolean isLicensed(String product, String environment) {
        return false;
    }

    public void checkLicense(String product, String environment) throws LicenseException {
        throw new LicenseException("No valid license for " + product + ".");
    }
}
