/*
 * Decodes an LED preset frame into an LEDPreset built from a pattern code in byte 6 and the raw
 * value of byte 7. The companion check requires at least 8 bytes, so both reads stay in range. A
 * frame that passes the check but carries an unknown pattern code still yields null.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.LEDPreset
import app.pivo.android.podsdk.model.LightPatternType

/**
 *  This class represents LED Run Preset Controls
 *  Commands from remote controller
 */
class LEDRunPresetReply (private val bytes: ByteArray): Reply<LEDPreset> {

    override fun getData(): LEDPreset? {

        return when (isLEDRunPresetReply(bytes)) {
            true -> {
                // The return inside let exits getData directly, so the null below is reached only
                // when the pattern code is unmapped. For example, byte 6 = 0x03 and byte 7 = 5
                // give LEDPreset(PatternC, 5).
                this.getLightPatternType(bytes[6])?.let {
                    return LEDPreset(it, bytes[7].toInt())
                }
                null
            }
            else -> null
        }
    }

    /**
     * Maps codes 0x01 to 0x09 onto patterns A to I; any other code gives null.
     */
    private fun getLightPatternType(type: Byte): LightPatternType? {

        return when(type) {
            0x01.toByte() -> LightPatternType.PatternA
            0x02.toByte() -> LightPatternType.PatternB
            0x03.toByte() -> LightPatternType.PatternC
            0x04.toByte() -> LightPatternType.PatternD
            0x05.toByte() -> LightPatternType.PatternE
            0x06.toByte() -> LightPatternType.PatternF
            0x07.toByte() -> LightPatternType.PatternG
            0x08.toByte() -> LightPatternType.PatternH
            0x09.toByte() -> LightPatternType.PatternI
            else -> null
        }
    }

    companion object {

        fun isLEDRunPresetReply(bytes: ByteArray): Boolean {
            return (bytes.size >= 8 && bytes[3] == 0x4C.toByte()
                    && bytes[4] == 0x21.toByte())
        }
    }
}
