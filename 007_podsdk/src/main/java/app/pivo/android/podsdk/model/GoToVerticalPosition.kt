/*
 * Pairs an integer speed with a target degree; both are private properties.
 */
package app.pivo.android.podsdk.model

data class GoToVerticalPosition(private val speed: Int,
                                private val degree: Int)
