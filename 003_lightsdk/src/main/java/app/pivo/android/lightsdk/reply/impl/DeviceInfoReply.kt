/*
 * Decodes a device-info notification, command byte 0x03, into model and version.
 */
package app.pivo.android.lightsdk.reply.impl

import app.pivo.android.lightsdk.events.LightModel
import app.pivo.android.lightsdk.model.DeviceInfo
import app.pivo.android.lightsdk.reply.Reply

class DeviceInfoReply(private val bytes: ByteArray): Reply<DeviceInfo> {

    override fun getData(): DeviceInfo {
        // Only 0xb1 at index 4 maps to PIVO_LIGHT; every other value becomes OTHER. Index 5 is
        // read as a signed version number.
        val model = if(bytes[4] == 0xb1.toByte()) LightModel.PIVO_LIGHT else LightModel.OTHER
        val versionNum = bytes[5]
        return DeviceInfo(model, versionNum.toInt())
    }

    companion object {
        fun isDeviceInfoReply(bytes: ByteArray): Boolean {
            return bytes.size >= 6 &&
                    bytes[2] == 0x03.toByte()
        }
    }
}
