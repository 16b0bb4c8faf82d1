/*
 * Internal immutable wrapper carrying exactly one PairingStatus value.
 */
package app.pivo.android.podsdk.model

internal data class Pairing(
    val pairingStatus: PairingStatus,
)
