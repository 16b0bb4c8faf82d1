/*
 * Checked exception carrying a caller-supplied message, unlike its fixed-message siblings.
 */
package license;

public final class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }
}
