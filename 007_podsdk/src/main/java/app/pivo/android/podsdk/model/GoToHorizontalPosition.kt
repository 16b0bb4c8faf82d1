/*
 * Pairs a Speed with a target degree; both are private properties.
 */
package app.pivo.android.podsdk.model

data class GoToHorizontalPosition(private val speed: Speed,
                                  private val degree: Int)
