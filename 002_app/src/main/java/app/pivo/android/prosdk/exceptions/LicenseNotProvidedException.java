package app.pivo.android.prosdk.exceptions;

/**
 * Thrown when license not provided.
 */
public class LicenseNotProvidedException extends Exception {
    /**
     * Checked exception; callers must handle it, and the message passes straight through.
     */
    public LicenseNotProvidedException(String message) {
        super(message);
    }
}
