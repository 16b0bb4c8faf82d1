/*
 * Speed value with a horizontal flag; unit defaults to SEC_PER_ROUND and is mutable.
 */
package app.pivo.android.podsdk.model

data class ChangedSpeed(val horizontal: Boolean, val speed: Int, var unit: SpeedUnit = SpeedUnit.SEC_PER_ROUND) {
    fun isHorizontalSpeed(): Boolean = horizontal
}
