/*
 * Wraps a MAC address string; as a data class, two instances are equal when their strings are
 * equal.
 */
package app.pivo.android.podsdk.model

@Suppress("unused")
data class MacAddress(val macAddress: String)
