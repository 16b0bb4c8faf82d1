/*
 * Mutable holder for one String value, which stays null until assigned.
 */
package headset.state;

public final class NameHolder {

    public String value;
}
