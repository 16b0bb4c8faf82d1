/*
 * Wraps one macAddress string as a data class, with value equality and no format check.
 */
package app.pivo.android.lightsdk.model

data class MacAddress(val macAddress: String) {
}
