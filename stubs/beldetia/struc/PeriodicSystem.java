/*
 * Stand-in for the host platform's periodic table: hands on to CDK's element data.
 */
package beldetia.struc;

import org.openscience.cdk.config.Elements;

public class PeriodicSystem {

    private PeriodicSystem() {
    }

    public static double getVanDerWaalsRadius(int atno) {
        Double r = Elements.ofNumber(atno).vdwRadius();
        return r == null ? 0 : r;
    }

    public static double getCovalentRadius(int atno) {
        Double r = Elements.ofNumber(atno).covalentRadius();
        return r == null ? 0 : r;
    }
}
