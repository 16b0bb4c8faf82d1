package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply

/**
 *  This class represents LED Stop Preset Controls
 *  Commands from remote controller
 */
class LEDStopPresetReply (private val bytes: ByteArray): Reply<Unit> {

    /**
     * The bytes are never read; matching the header is the whole message.
     */
    override fun getData(): Unit {
        return Unit
    }

    companion object {

        fun isLEDStopPresetReply(bytes: ByteArray): Boolean {

            // Shares header 0x4C with the run preset reply and differs only in byte 4 (0x20 here,
            // 0x21 there).
            return (bytes.size >= 8 && bytes[3] == 0x4C.toByte()
                    && bytes[4] == 0x20.toByte())
        }
    }
}
