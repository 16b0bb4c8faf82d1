/*
 * Describes a vertical move by its direction, speed and rotation degree, all read-only.
 */
package app.pivo.android.podsdk.model

data class VerticalMovement (val direction: VerticalDirection, val speed: Int, val rotationDegree: Int)
