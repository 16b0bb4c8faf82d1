/*
 * Holds warm and cool integers as a data class, with no range check.
 */
package app.pivo.android.lightsdk.model

data class Flash(val warm: Int, val cool: Int) {
}
