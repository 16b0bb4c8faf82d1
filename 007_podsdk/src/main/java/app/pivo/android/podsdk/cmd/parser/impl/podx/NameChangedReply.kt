/*
 * Decodes a name-change frame into a Name by handing every byte from index 6 to the end to
 * HexUtil.convertHexToText. Any other frame gives null.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.Name
import app.pivo.android.podsdk.util.HexUtil

/**
 *  This class represents Name has been changed
 *  for Bluetooth connection
 */
class NameChangedReply (private val bytes: ByteArray): Reply<Name> {

    override fun getData(): Name? {
        return getName()?.let { Name(it) }
    }

    private fun getName(): String? {

        if (!isNameChangedReply(bytes)) {
            return null
        }

        // The minimum size of 7 guarantees at least one byte here; a 10-byte frame passes indices
        // 6 to 9.
        return HexUtil.convertHexToText(bytes.copyOfRange(6, bytes.size))

    }

    companion object {

        fun isNameChangedReply(bytes: ByteArray): Boolean {

            return (bytes.size >= 7 && bytes[3] == 0x49.toByte()
                    && bytes[4] == 0x7F.toByte())
        }
    }
}
