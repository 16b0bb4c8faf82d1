/*
 * Holds a Speed and a degree, both private.
 */
package app.pivo.android.podsdk.model

data class GoToHorizontalPosition constructor(private val speed: Speed, private val degree: Int)
