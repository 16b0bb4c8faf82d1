/*
 * Carries one vertical move's direction, speed and whole-degree rotation to onMovingVertically
 * listeners.
 */
package app.pivo.android.podsdk.model

data class VerticalMovement(
    val direction: VerticalDirection,
    val speed: Speed,
    val rotationDegree: Int
)
