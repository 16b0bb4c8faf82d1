/*
 * Wraps one BluetoothController for the mic. It builds the controller from the Application and
 * sets a HeadsetEventParser as its callback. Each command method writes the byte array that
 * CommandUtil builds for it. Scanned mic devices go to the parser, not to the Bluetooth link.
 */
package app.pivo.android.sdk.controller

import android.app.Application
import app.pivo.android.sdk.model.PivoDevice
import app.pivo.android.sdk.util.Bypass
import app.pivo.android.sdk.util.LED
import app.pivo.android.sdk.util.MicMode
import app.pivo.android.sdk.util.Noise
import app.pivo.android.sdk.util.Sound
import ble.BluetoothController
import app.pivo.android.micsdk.controller.cmd.CommandUtil
import headset.HeadsetEventParser

class MicController(application: Application) {

    internal var bluetoothController: BluetoothController
    /**
     * Kept as a field so that addScanedDevice can pass scan results to the same parser that
     * receives the link's events.
     */
    private var bluetoothControllerCallback = HeadsetEventParser()

    init {
        bluetoothController = BluetoothController(application)
        // The callback is set in init, so events from the first connection already reach the
        // parser.
        bluetoothController.callback = bluetoothControllerCallback
    }

    /**
     * Passes the flag through unchanged; its meaning is decided by BluetoothController.
     */
    fun setConnectionOnOffLastDevice(connectByMacAddress: Boolean) {
        bluetoothController.setConnectionOnOff(connectByMacAddress)
    }

    fun addScanedDevice(device: PivoDevice) {
        bluetoothControllerCallback.onDeviceScanned(device)
    }

    fun getName(): String? {
        // isConnected() is compared with true, so a false or null result returns null instead of
        // the device name.
        return if (bluetoothController.isConnected() == true) bluetoothController?.device?.name else null
    }

    fun getDeviceInfo() {
        bluetoothController.write(CommandUtil.getDeviceInfoBytes())
    }

    fun getMicStatus() {
        bluetoothController.write(CommandUtil.getDeviceStatusBytes())
    }

    fun changeName(name: String) {
        // An empty name sends nothing, and so does a null command from CommandUtil, for example
        // when it cannot encode the name.
        if (!name.isEmpty()) {
            val command = CommandUtil.getChangeNameBytes(name)
            if (command != null) {
                bluetoothController.write(command)
            }
        }
    }

    fun requestBatteryLevel() {
        bluetoothController.write(CommandUtil.getBatteryLevelBytes())
    }

    fun switchLED(ledMode: LED) {
        bluetoothController.write(CommandUtil.getLEDControlBytes(ledMode))
    }

    fun switchNoise(noise: Noise) {
        bluetoothController.write(CommandUtil.getNoiseControlBytes(noise))
    }

    fun switchSound(sound: Sound) {
        bluetoothController.write(CommandUtil.getSoundControlBytes(sound))
    }

    fun requestMacAddress() {
        bluetoothController.write(CommandUtil.getMacAddressBytes())
    }
    fun requestSerialNumber() {
        bluetoothController.write(CommandUtil.getSerialNumberBytes())
    }
    fun selectMicMode(micMode: MicMode) {
        bluetoothController.write(CommandUtil.selectMicMode(micMode))
    }
    fun setBypassMode(bypass: Bypass) {
        bluetoothController.write(CommandUtil.setBypassMode(bypass))
    }
}
