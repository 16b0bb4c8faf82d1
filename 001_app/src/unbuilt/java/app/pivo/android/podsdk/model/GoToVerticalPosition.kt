/*
 * Holds an Int speed, not a Speed, and a degree.
 */
package app.pivo.android.podsdk.model

data class GoToVerticalPosition(private val speed: Int, private val degree: Int)
