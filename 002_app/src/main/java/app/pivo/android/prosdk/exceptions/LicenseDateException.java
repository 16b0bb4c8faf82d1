package app.pivo.android.prosdk.exceptions;

/**
 * Thrown when the license date is not valid.
 */
public class LicenseDateException extends Exception {
    /**
     * Checked exception; callers must handle it, and the message passes straight through.
     */
    public LicenseDateException(String message) {
        super(message);
    }
}
