/*
 * Describes a combined move as one diagonal direction, with a separate speed and degree for the
 * vertical axis and for the horizontal axis.
 */
package app.pivo.android.podsdk.model

@Suppress("unused")
data class MixedMovement(
    val mixedMovementDirection: MixedDirection,
    val verticalSpeed: Speed,
    val verticalDegree: Int,
    val horizontalSpeed: Speed,
    val horizontalDegree: Int)
