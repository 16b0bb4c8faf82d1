/*
 * Public immutable value pairing a MixedDirection with vertical and horizontal speeds and degrees.
 */
package app.pivo.android.podsdk.model

data class MixedMovement(
    val mixedMovementDirection: MixedDirection,
    val verticalSpeed: Int,
    val verticalDegree: Int,
    val horizontalSpeed: Int,
    val horizontalDegree: Int
)
