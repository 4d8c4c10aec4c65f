/*
 * Stand-in for the host platform's exception for a record that is not a readable molecule.
 */
package beldetia.formats;

import java.io.IOException;

public class MolFormatException extends IOException {

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
