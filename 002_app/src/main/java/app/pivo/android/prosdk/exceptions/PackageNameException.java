package app.pivo.android.prosdk.exceptions;

/**
 * Thrown when the App Package Name does not match with the given license.
 */
public class PackageNameException extends Exception {
    /**
     * Checked exception; callers must handle it, and the message passes straight through.
     */
    public PackageNameException(String message) {
        super(message);
    }
}
