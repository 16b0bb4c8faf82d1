/*
 * A marker interface with no methods, so implementing it only adds a type.
 */
package app.pivo.ble.session;

public interface FrameSink {
}
