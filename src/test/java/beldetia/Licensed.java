package beldetia;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;

import beldetia.license.LicenseHandler;

import org.mockito.MockedStatic;

/** Puts the tests behind the licence check: the handler that getInstance gives is a mock that passes. */
public final class Licensed {

    private Licensed() {
    }

    /** Close it (try-with-resources) to restore the real handler. */
    public static MockedStatic<LicenseHandler> handler() {
        // The static mock holds only on the current thread and until it is closed.
        MockedStatic<LicenseHandler> handler = mockStatic(LicenseHandler.class);
        // Every call on the returned handler gives Mockito's default answer.
        handler.when(LicenseHandler::getInstance).thenReturn(mock(LicenseHandler.class));
        return handler;
    }
}
