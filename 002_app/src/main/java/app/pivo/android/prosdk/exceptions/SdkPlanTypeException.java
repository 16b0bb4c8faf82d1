package app.pivo.android.prosdk.exceptions;

/**
 * Thrown when the license plan type does not match any of the pre-defined types.
 */
public class SdkPlanTypeException extends Exception {
    /**
     * Checked exception; callers must handle it, and the message passes straight through.
     */
    public SdkPlanTypeException(String message) {
        super(message);
    }
}
