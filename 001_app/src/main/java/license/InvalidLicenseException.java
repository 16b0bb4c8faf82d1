/*
 * Checked exception whose constructor fixes an invalid-license message.
 */
package license;

public final class InvalidLicenseException extends Exception {

    public InvalidLicenseException() {
        super("Invalid license is provided.");
    }
}
