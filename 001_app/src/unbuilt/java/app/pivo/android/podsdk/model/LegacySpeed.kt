/*
 * An Int speed in SEC_PER_ROUND unless another SpeedUnit is given.
 */
package app.pivo.android.podsdk.model

data class LegacySpeed(val value: Int, val speedUnit: SpeedUnit = SpeedUnit.SEC_PER_ROUND)
