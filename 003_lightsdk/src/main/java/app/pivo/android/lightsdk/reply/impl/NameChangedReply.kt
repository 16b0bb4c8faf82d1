/*
 * Decodes a name-changed notification, command byte 0x7f, into a Name by converting the trailing
 * bytes to text.
 */
package app.pivo.android.lightsdk.reply.impl

import app.pivo.android.lightsdk.model.Name
import app.pivo.android.lightsdk.reply.Reply
import app.pivo.android.lightsdk.util.HexUtil

class NameChangedReply(private val bytes: ByteArray) : Reply<Name> {

    override fun getData(): Name? {
        val name = getName()
        return name?.let { Name(it) }
    }

    private fun getName(): String? {
        if(isNameChangedReply(bytes)){
            // Indices 3 and 4 are skipped; with the six-byte minimum, at least one byte reaches
            // convertHexToText.
            return HexUtil.convertHexToText(bytes.copyOfRange(5, bytes.size))
        }
        return null
    }

    companion object {
        fun isNameChangedReply(bytes: ByteArray): Boolean {
            return bytes.size >= 6 &&
                    bytes[2] == 0x7f.toByte()
        }
    }
}
