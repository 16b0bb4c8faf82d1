/*
 * Immutable holder for one battery level value, compared by value.
 */
package app.pivo.android.podsdk.model

data class Battery(val level: Int)
