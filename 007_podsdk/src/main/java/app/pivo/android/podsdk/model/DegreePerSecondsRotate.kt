/*
 * Bundles a rotation's degree unit, direction, degree value and speed value, where unit and
 * direction may be null.
 */
package app.pivo.android.podsdk.model

data class DegreePerSecondsRotate(
    val degreeUnit: DegreeUnit?,
    val horizontalDirection: HorizontalDirection?,
    val degreeValue: Int,
    val speedValue: Int
)
