/*
 * An immutable value that pairs a light pattern with a brightness level; any Int is accepted as
 * the level.
 */
package app.pivo.android.podsdk.model

@Suppress("unused")
data class LEDPreset(val patternType : LightPatternType, val brightnessLevel : Int)
