package ble;

/**
 * Marker interface without members.
 */
public interface Marker {
}
