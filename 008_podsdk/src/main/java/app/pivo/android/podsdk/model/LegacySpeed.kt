/*
 * An immutable speed value whose unit defaults to SEC_PER_ROUND when the caller omits it.
 */
package app.pivo.android.podsdk.model

@Suppress("unused")
data class LegacySpeed(val value : Int, val speedUnit : SpeedUnit = SpeedUnit.SEC_PER_ROUND)
