/*
 * Declares an empty interface with no members.
 */
package app.pivo.ble.session;

public interface Marker {}
