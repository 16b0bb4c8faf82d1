/*
 * Internal immutable pair of a LightPatternType and an Int brightness level.
 */
package app.pivo.android.podsdk.model

internal data class LEDPreset(
    val patternType: LightPatternType,
    val brightnessLevel: Int
)
