/*
 * Empty abstract base type that BatteryEvent extends.
 */
package battery;

public abstract class Event {

}
