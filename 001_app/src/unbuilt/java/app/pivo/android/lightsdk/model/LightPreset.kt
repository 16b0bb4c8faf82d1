/*
 * Immutable value pairing a light pattern and interval with warm and cool levels.
 */
package app.pivo.android.lightsdk.model

data class LightPreset(val pattern: LightPattern, val interval: Double, val warm: Int, val cool: Int)
