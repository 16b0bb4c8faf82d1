/*
 * Immutable wrapper holding a MAC address as a plain string, compared by content.
 */
package app.pivo.android.lightsdk.model

data class MacAddress(val macAddress: String)
