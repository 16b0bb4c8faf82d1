package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.RemoteConBypass

/**
 *  This class represents Remote Controller Enable / Disable by Pivo Reply
 *  Commands from remote controller
 */
class RemoteConEnabledReply (private val bytes: ByteArray): Reply<RemoteConBypass> {

    override fun getData(): RemoteConBypass {

        // Byte 6 equal to 0xA1 means bypass on; any other value means off. Does no header check,
        // so call isRemoteBypassReply first.
        return RemoteConBypass(bytes[6] == 0xA1.toByte())
    }

    companion object {
        fun isRemoteBypassReply(bytes: ByteArray): Boolean {
            // Shares header 0x52 with the pairing reply; byte 4 0x01 is not among the pairing
            // codes.
            return (bytes.size >= 8 && bytes[3] == 0x52.toByte()
                    && bytes[4] == 0x01.toByte())
        }
    }
}
