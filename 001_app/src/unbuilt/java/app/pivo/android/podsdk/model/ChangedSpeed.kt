/*
 * Holds a speed value with its horizontal flag and unit, defaulting to seconds per round.
 */
package app.pivo.android.podsdk.model

data class ChangedSpeed(val horizontal: Boolean, val speed: Int,
	var unit: SpeedUnit = SpeedUnit.SEC_PER_ROUND) {

	fun isHorizontalSpeed() = horizontal
}
