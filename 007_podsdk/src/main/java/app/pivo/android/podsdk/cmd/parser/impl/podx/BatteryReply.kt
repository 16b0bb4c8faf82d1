/*
 * Reads a battery frame, marked by 0x42 then 0x03 in bytes 3 and 4, and wraps byte 6, widened as a
 * signed value, in Battery.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.Battery

internal class BatteryReply(private val bytes: ByteArray) : Reply<Battery> {
    override fun getData() = Battery(bytes[6].toInt())

    companion object {

        fun isBatteryReply(bytes: ByteArray) = bytes.size >= 8
                && bytes[3] == 0x42.toByte()
                && bytes[4] == 0x03.toByte()
    }
}
