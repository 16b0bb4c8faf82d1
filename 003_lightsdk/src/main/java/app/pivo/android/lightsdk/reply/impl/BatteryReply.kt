/*
 * Decodes a battery-level notification, identified by command byte 0x04, into a Battery.
 */
package app.pivo.android.lightsdk.reply.impl

import app.pivo.android.lightsdk.model.Battery
import app.pivo.android.lightsdk.reply.Reply

class BatteryReply(private val bytes: ByteArray): Reply<Battery> {

    override fun getData(): Battery {
        // Kotlin Byte is signed, so toInt turns 0x64 into 100 but 0xC8 into -56.
        val level: Byte = bytes[5]
        return Battery(level.toInt())
    }

    companion object {
        fun isBatteryReply(bytes: ByteArray): Boolean {
            return bytes.size >= 6 &&
                    bytes[2] == 0x04.toByte()
        }
    }
}
