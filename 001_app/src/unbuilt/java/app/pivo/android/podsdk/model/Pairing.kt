/*
 * Immutable wrapper carrying one PairingStatus, compared by that value alone.
 */
package app.pivo.android.podsdk.model

data class Pairing(
        val pairingStatus: PairingStatus
)
