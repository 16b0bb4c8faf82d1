/*
 * Pairs a LightPatternType with an Int brightness level that is not range-checked.
 */
package app.pivo.android.podsdk.model

data class LEDPreset(val patternType: LightPatternType, val brightnessLevel: Int)
