/*
 * Wraps one degree; equality compares only that value.
 */
package app.pivo.android.podsdk.model

data class HorizontalPosition(val degree: Int)
