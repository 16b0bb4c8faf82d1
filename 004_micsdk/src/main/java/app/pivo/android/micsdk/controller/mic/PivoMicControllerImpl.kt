/*
 * Forwards headset requests to a BluetoothController. Lifecycle calls pass straight through, and
 * each setting or query is encoded into bytes by CommandUtil and then written. The controller
 * field is filled only through the nested Builder. Until it is set, every call does nothing,
 * isConnected returns false and getName returns null. Request methods only write and return no
 * reply.
 */
package app.pivo.android.micsdk.controller.mic

import app.pivo.android.micsdk.controller.ble.BluetoothController
import app.pivo.android.micsdk.controller.cmd.CommandUtil
import app.pivo.android.sdk.util.Bypass
import app.pivo.android.sdk.util.LED
import app.pivo.android.sdk.util.MicMode
import app.pivo.android.sdk.util.Noise
import app.pivo.android.micsdk.util.PivoMicDevice
import app.pivo.android.sdk.util.Sound

class PivoMicControllerImpl : PivoMicController {

    /**
     * Null by default and set only by Builder.setBluetoothController; every use goes through a
     * safe call.
     */
    private var bluetoothController: BluetoothController? = null

    override fun scan() {
        bluetoothController?.scan()
    }

    override fun connectTo(headset: PivoMicDevice) {
        bluetoothController?.connectTo(headset)
    }

    override fun stopScan() {
        bluetoothController?.cancelScan()
    }

    override fun disconnect() {
        bluetoothController?.disconnect()
    }

    override fun setConnectionOnOffLastDevice(isOn: Boolean) {
        bluetoothController?.setConnectionOnOffLastDevice(isOn)
    }

    override fun isConnected(): Boolean {

        // Treats a missing controller as disconnected.
        return (bluetoothController?.isConnected() ?: false)
    }

    override fun getName(): String? {
        // Null when there is no controller or no current device.
        return bluetoothController?.getDevice()?.getName()
    }

    override fun getDeviceInfo() {
        bluetoothController?.write(CommandUtil.getDeviceInfoBytes())
    }

    override fun getMicStatus() {
        bluetoothController?.write(CommandUtil.getDeviceStatusBytes())
    }

    override fun changeName(name: String) {
        // An empty name is ignored, and a null encoding from CommandUtil also skips the write.
        if (name.isNotEmpty()) {
            val command = CommandUtil.getChangeNameBytes(name)
            if (command != null) {
                bluetoothController?.write(command)
            }
        }
    }

    override fun requestBatteryLevel() {
        bluetoothController?.write(CommandUtil.getBatteryLevelBytes())
    }

    override fun switchLED(led: LED) {
        bluetoothController?.write(CommandUtil.getLEDControlBytes(led))
    }

    override fun switchNoise(noise: Noise) {
        bluetoothController?.write(CommandUtil.getNoiseControlBytes(noise))
    }

    override fun switchSound(sound: Sound) {
        bluetoothController?.write(CommandUtil.getSoundControlBytes(sound))
    }

    override fun requestMacAddress() {
        bluetoothController?.write(CommandUtil.getMacAddressBytes())
    }

    override fun requestSerialNumber() {
        bluetoothController?.write(CommandUtil.getSerialNumberBytes())
    }

    override fun selectMicMode(micMode: MicMode) {
        bluetoothController?.write(CommandUtil.selectMicMode(micMode))
    }

    override fun setBypassMode(bypass: Bypass) {
        bluetoothController?.write(CommandUtil.setBypassMode(bypass))
    }


    /**
     * Formats every byte as two uppercase hex digits followed by a space, so bytes 0x0A and 0xFF
     * give "0A FF " with a trailing space; an empty array gives an empty string.
     */
    private fun convertHexToString(data : ByteArray): String {
        val hex = StringBuilder(data.size)
        for (byteChar in data)
            hex.append(String.format("%02X ", byteChar))
        return hex.toString()
    }


    /**
     * The controller is created along with the Builder. Every call to build therefore returns the
     * same instance, and a later setBluetoothController call still changes it.
     */
    class Builder {

        private val controller = PivoMicControllerImpl()

        fun setBluetoothController(bleController: BluetoothController): Builder {
            controller.bluetoothController = bleController
            return this
        }

        fun build() : PivoMicControllerImpl {
            return controller
        }
    }
}
