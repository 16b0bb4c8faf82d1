/*
 * Immutable value wrapping one vertical position as an integer degree.
 */
package app.pivo.android.podsdk.model

data class VerticalPosition(
    val degree: Int
)
