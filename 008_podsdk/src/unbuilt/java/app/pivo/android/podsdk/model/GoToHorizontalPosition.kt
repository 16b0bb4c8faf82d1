/*
 * Pairs a Speed with a target degree, both private, so exposed only via toString.
 */
package app.pivo.android.podsdk.model

data class GoToHorizontalPosition(private val speed: Speed, private val degree: Int)
