/*
 * Stand-in for the host's MMFF94 engine error.
 */
package beldetia.marvin.modelling.mm.mmff94;

public class MMFF94Exception extends Exception {

    public MMFF94Exception(String message) {
        super(message);
    }
}
