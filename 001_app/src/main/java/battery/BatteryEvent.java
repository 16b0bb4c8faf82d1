/*
 * Immutable event holding one battery int, with equality and hashing based only on that value.
 */
package battery;

public final class BatteryEvent extends Event {

    public final int battery;

    public BatteryEvent(int battery) {
        this.battery = battery;
    }

    @Override
    public final String toString() {
        return "BatteryEvent(battery=" + battery + ")";
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(battery);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because the class is final, instanceof accepts only BatteryEvent, and it rejects null,
        // so equality reduces to comparing battery.
        if (!(o instanceof BatteryEvent)) {
            return false;
        }
        final BatteryEvent that = (BatteryEvent) o;
        if (battery != that.battery) {
            return false;
        }
        return true;
    }
}
