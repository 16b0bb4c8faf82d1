/*
 * Immutable holder for a single horizontal degree value, compared by value.
 */
package app.pivo.android.podsdk.model

data class HorizontalPosition(val degree: Int)
