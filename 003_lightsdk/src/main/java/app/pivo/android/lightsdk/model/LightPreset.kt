/*
 * Combines a LightPattern, a Double interval, and warm and cool integers, none of them validated.
 */
package app.pivo.android.lightsdk.model

data class LightPreset(val pattern: LightPattern, val interval: Double, val warm: Int, val cool: Int)
