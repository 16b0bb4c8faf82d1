/*
 * Checked exception with a fixed message for a wrong or missing plan.
 */
package license;

public final class WrongSdkPlanException extends Exception {

    public WrongSdkPlanException() {
        super("Wrong sdk plan is provided or missing in license.");
    }
}
