/*
 * Wraps an address string without checking its format.
 */
package app.pivo.android.podsdk.model

data class MacAddress(val macAddress: String)
