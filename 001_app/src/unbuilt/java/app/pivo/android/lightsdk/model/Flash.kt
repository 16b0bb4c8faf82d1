/*
 * Holds warm and cool values as plain integers, with no range check.
 */
package app.pivo.android.lightsdk.model

data class Flash(val warm: Int, val cool: Int)
