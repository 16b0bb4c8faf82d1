/*
 * Wraps a horizontal position as a single integer degree value.
 */
package app.pivo.android.podsdk.model

data class HorizontalPosition(val degree: Int)
