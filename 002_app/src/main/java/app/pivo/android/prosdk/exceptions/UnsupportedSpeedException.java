package app.pivo.android.prosdk.exceptions;

/**
 * Thrown when the given speed is unsupported
 */
public class UnsupportedSpeedException extends Exception {
    /**
     * Checked exception; callers must handle it, and the message passes straight through.
     */
    public UnsupportedSpeedException(String message) {
        super(message);
    }
}
