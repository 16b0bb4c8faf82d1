/*
 * Extracts a MAC address from a frame whose bytes 3 and 4 are 0x49 and 0x1B, and returns null for
 * any other frame.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.MacAddress
import app.pivo.android.podsdk.util.HexUtil

/**
 *  This class represents Mac Address
 *  from Bluetooth connection
 */
class MacAddressReply (private val bytes: ByteArray): Reply<MacAddress> {

    override fun getData(): MacAddress? {
        return getMacAddress()?.let { MacAddress(it) }
    }

    private fun getMacAddress(): String? {
        if (!isMacAddressReply(bytes)) {
            return null
        }

        // Exactly six bytes, at indices 6 through 11, go to HexUtil. The minimum size of 12 keeps
        // this range valid, and any trailing bytes are ignored.
        return HexUtil.convertHexToString(bytes.copyOfRange(6, 12))
    }

    companion object {

        fun isMacAddressReply(bytes: ByteArray): Boolean {
            return (bytes.size >= 12 && bytes[3] == 0x49.toByte()
                    && bytes[4] == 0x1B.toByte())
        }
    }
}
