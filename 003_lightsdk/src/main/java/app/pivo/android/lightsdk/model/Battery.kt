/*
 * Holds one integer level as a data class, with no range check.
 */
package app.pivo.android.lightsdk.model

data class Battery(val level: Int) {
}
