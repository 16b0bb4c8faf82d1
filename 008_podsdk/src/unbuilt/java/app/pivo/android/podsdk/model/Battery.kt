/*
 * Wraps a single battery level integer; equality compares only that level.
 */
package app.pivo.android.podsdk.model

data class Battery(val level: Int)
