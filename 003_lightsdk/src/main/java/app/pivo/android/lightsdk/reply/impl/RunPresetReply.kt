/*
 * Decodes a run-preset reply, command byte 0x31 and at least eight bytes long, into a LightPreset
 * of pattern, interval and two further values.
 */
package app.pivo.android.lightsdk.reply.impl

import app.pivo.android.lightsdk.model.LightPattern
import app.pivo.android.lightsdk.model.LightPreset
import app.pivo.android.lightsdk.reply.Reply

class RunPresetReply(private val bytes: ByteArray): Reply<LightPreset> {

    override fun getData(): LightPreset? {
        return getLightPreset()
    }

    //    7f 05 31 04 01 02 01 02
    private fun getLightPreset(): LightPreset? {
        if(isRunPresetReply(bytes)){
            // Tracing the sample above: index 4 is 0x01, giving Type_1; index 5 is 0x02, giving
            // 0.2; indices 6 and 7 give 1 and 2. An index 5 outside 1 to 19 is missing from the
            // map, so null is returned.
            intervalMap[bytes[5]]?.let {
                return LightPreset(getPatternType(bytes[4]), it,
                    bytes[6].toInt(), bytes[7].toInt())
            }
        }
        return null
    }

    private fun getPatternType(byte: Byte): LightPattern {
        // Only 0x01 and 0x02 are told apart; any other value falls to Type_3.
        return if(byte == 0x01.toByte()) LightPattern.Type_1
                else if (byte == 0x02.toByte()) LightPattern.Type_2
                        else LightPattern.Type_3
    }

   /**
    * Keys are Byte, so bytes[5] looks them up directly. Values step by 0.1 up to 1.0, then by
    * whole units up to 10.0.
    */
   private val intervalMap = mapOf(
        0x01.toByte() to 0.1,
        0x02.toByte() to 0.2,
        0x03.toByte() to 0.3,
        0x04.toByte() to 0.4,
        0x05.toByte() to 0.5,
        0x06.toByte() to 0.6,
        0x07.toByte() to 0.7,
        0x08.toByte() to 0.8,
        0x09.toByte() to 0.9,
        10.toByte() to 1.0,
       11.toByte() to 2.0,
       12.toByte() to 3.0,
       13.toByte() to 4.0,
       14.toByte() to 5.0,
       15.toByte() to 6.0,
       16.toByte() to 7.0,
       17.toByte() to 8.0,
       18.toByte() to 9.0,
       19.toByte() to 10.0,
   )

    companion object {
        fun isRunPresetReply(bytes: ByteArray): Boolean {
            return bytes.size >= 8 &&
                    bytes[2] == 0x31.toByte()
        }
    }
}
