/*
 * Wraps one PairingStatus value so a pairing state can be passed as a data object.
 */
package app.pivo.android.podsdk.model

@Suppress("unused")
data class Pairing(val pairingStatus : PairingStatus)
