/*
 * Combines a HorizontalDirection, a Speed and a rotation degree.
 */
package app.pivo.android.podsdk.model

data class HorizontalMovement(
		val direction: HorizontalDirection,
		val speed: Speed,
		val rotationDegree: Int
)
