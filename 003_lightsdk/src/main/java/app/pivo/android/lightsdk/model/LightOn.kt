/*
 * Holds warm and cool integers, with no range check unlike Brightness.
 */
package app.pivo.android.lightsdk.model

data class LightOn(val warm: Int, val cool: Int) {
}
