/*
 * AuthResult subtype with a shared INSTANCE created when the class initializes.
 */
package state;

public final class DefaultState extends AuthResult {

    public static final DefaultState INSTANCE = new DefaultState();
}
