/*
 * Immutable value holding a vertical direction, speed and rotation degree.
 */
package app.pivo.android.podsdk.model

data class VerticalMovement(
    val direction: VerticalDirection,
    val speed: Speed,
    val rotationDegree: Int,
)
