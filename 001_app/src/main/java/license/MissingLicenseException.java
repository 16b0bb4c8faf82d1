/*
 * Checked exception with a fixed message for an absent license.
 */
package license;

public final class MissingLicenseException extends Exception {

    public MissingLicenseException() {
        super("License is not provided.");
    }
}
