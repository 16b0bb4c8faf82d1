/*
 * Checked exception whose only constructor sets a fixed package-name message.
 */
package license;

public final class PackageNameException extends Exception {

    public PackageNameException() {
        super("Verify the package name.");
    }
}
