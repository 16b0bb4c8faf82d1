/*
 * Pairs a plain Int speed with a target degree, both kept private.
 */
package app.pivo.android.podsdk.model

data class GoToVerticalPosition(private val speed: Int, private val degree: Int)
