/*
 * Holds warm and cool values for turning on, unchecked, unlike Brightness.
 */
package app.pivo.android.lightsdk.model

data class LightOn(val warm: Int, val cool: Int)
