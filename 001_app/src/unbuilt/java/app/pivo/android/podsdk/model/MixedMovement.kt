/*
 * Immutable value holding a direction plus a speed and an unchecked integer degree for each axis.
 */
package app.pivo.android.podsdk.model

data class MixedMovement(
        val mixedMovementDirection: MixedDirection,
        val verticalSpeed: Speed,
        val verticalDegree: Int,
        val horizontalSpeed: Speed,
        val horizontalDegree: Int
)
