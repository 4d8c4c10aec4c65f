/*
 * Stand-in for the host platform's interface of licensed calculations.
 */
package beldetia.license;

public interface Licensable {

    boolean isLicensed();

    void setLicenseEnvironment(String environment);
}
