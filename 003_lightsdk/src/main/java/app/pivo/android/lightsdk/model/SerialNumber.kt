/*
 * Wraps one serialNumber string as a data class, with no format check.
 */
package app.pivo.android.lightsdk.model

data class SerialNumber(val serialNumber: String) {
}
