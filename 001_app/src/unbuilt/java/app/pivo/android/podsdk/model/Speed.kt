/*
 * Holds a speed value whose unit is SEC_PER_ROUND unless another is given.
 */
package app.pivo.android.podsdk.model

data class Speed(
    val value: Int,
    var speedUnit: SpeedUnit = SpeedUnit.SEC_PER_ROUND
)
