/*
 * Holds a device battery level as one integer, compared by value.
 */
package app.pivo.android.sdk.model.entity

data class Battery (val level: Int)
