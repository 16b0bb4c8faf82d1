/*
 * Builds DeviceInfo from a frame whose bytes 3 and 4 are 0x42 and 0x01, passing byte 7 rather than
 * byte 6, widened as a signed value, to PivoPodX.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.cmd.parser.impl.Reply
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.PivoDeviceCategory

internal class DeviceInfoReply(private val bytes: ByteArray):
    Reply<DeviceInfo> {
    override fun getData(): DeviceInfo = DeviceInfo(PivoDeviceCategory.PivoPodX(bytes[7].toInt()))
    companion object {
        fun isDeviceInfoReply(bytes: ByteArray) = bytes.size >= 8
                && bytes[3] == 0x42.toByte()
                && bytes[4] == 0x01.toByte()
    }
}
