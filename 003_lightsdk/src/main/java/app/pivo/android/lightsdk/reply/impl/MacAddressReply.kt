/*
 * Turns a MAC-address notification, command byte 0x1b and at least eight bytes long, into a
 * MacAddress holding the hex text of its tail.
 */
package app.pivo.android.lightsdk.reply.impl

import app.pivo.android.lightsdk.model.MacAddress
import app.pivo.android.lightsdk.reply.Reply
import app.pivo.android.lightsdk.util.HexUtil

class MacAddressReply(private val bytes: ByteArray): Reply<MacAddress> {

    override fun getData(): MacAddress? {
        val macAddress = getMacAddress()
        return macAddress?.let { MacAddress(it) }
    }

    private fun getMacAddress(): String? {
        if(isMacAddressReply(bytes)){
            // Everything from index 3 onward is converted, so an eight-byte array contributes five
            // bytes and longer arrays contribute more.
            val bs = bytes.copyOfRange(3, bytes.size)
            return HexUtil.convertHexToString(bs)
        }
        return null
    }

    companion object {
        fun isMacAddressReply(bytes: ByteArray): Boolean {
            return bytes.size >= 8 &&
                    bytes[2] == 0x1b.toByte()
        }
    }
}
