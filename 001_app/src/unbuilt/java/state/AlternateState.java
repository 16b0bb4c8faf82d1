/*
 * AuthResult subtype with a shared INSTANCE created when the class initializes.
 */
package state;

public final class AlternateState extends AuthResult {

    public static final AlternateState INSTANCE = new AlternateState();
}
