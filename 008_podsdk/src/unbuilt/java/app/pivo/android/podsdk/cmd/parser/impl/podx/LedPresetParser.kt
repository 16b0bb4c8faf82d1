/*
 * Parses an LED preset frame of at least 8 bytes: byte 6 picks a pattern and byte 7 is passed
 * through raw as the color.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.model.LEDPreset
import app.pivo.android.podsdk.model.LightPatternType

class LedPresetParser(private val bytes: ByteArray) {

    fun parse(): LEDPreset? {
        return if (bytes.size >= 8 && bytes[3] == 'L'.toByte() && bytes[4] == '!'.toByte()) {
            // Codes 1 to 8 map to PatternA through PatternH in order; any other code, such as 0 or
            // 9, makes parse return null even though the header matched.
            when (bytes[6].toInt()) {
                1 -> LightPatternType.PatternA
                2 -> LightPatternType.PatternB
                3 -> LightPatternType.PatternC
                4 -> LightPatternType.PatternD
                5 -> LightPatternType.PatternE
                6 -> LightPatternType.PatternF
                7 -> LightPatternType.PatternG
                8 -> LightPatternType.PatternH
                else -> null
            }?.let {
                return LEDPreset(pattern = it, colorName = bytes[7])
            } ?: run {
                null
            }
        } else {
            null
        }
    }
}
