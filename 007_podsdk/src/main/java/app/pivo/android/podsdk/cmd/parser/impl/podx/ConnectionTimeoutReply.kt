/*
 * Reads a connection-timeout frame, marked by 0x42 then 0x02 in bytes 3 and 4, and turns byte 6
 * into a ConnectionTimeOut by multiplying it by ten.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.ConnectionTimeOut

internal class ConnectionTimeoutReply(private val bytes: ByteArray) : Reply<ConnectionTimeOut> {
    /**
     * Byte 6 is read unsigned: 0x06 gives 60, 0x96 gives 1500.
     */
    override fun getData() = ConnectionTimeOut((bytes[6].toInt() and 0xFF) * 10)

    companion object {
        fun isTimeoutReply(bytes: ByteArray) = bytes.size >= 8
                && bytes[3] == 0x42.toByte()
                && bytes[4] == 0x02.toByte()
    }
}
