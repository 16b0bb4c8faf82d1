/*
 * Internal immutable wrapper holding one address string, with no format checks.
 */
package app.pivo.android.podsdk.model

internal data class MacAddress(
    val macAddress: String,
)
