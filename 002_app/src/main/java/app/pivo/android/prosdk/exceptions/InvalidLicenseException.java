package app.pivo.android.prosdk.exceptions;

/**
 * Thrown when the given sdk license is Invalid.
 */
public class InvalidLicenseException extends Exception {
    /**
     * Checked exception, so callers must catch or declare it; message kept unchanged.
     */
    public InvalidLicenseException(String message) {
        super(message);
    }
}
