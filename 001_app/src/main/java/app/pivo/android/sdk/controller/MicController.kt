package app.pivo.android.sdk.controller

import android.app.Application
import app.pivo.android.sdk.model.PivoDevice
import app.pivo.android.sdk.util.Bypass
import app.pivo.android.sdk.util.LED
import app.pivo.android.sdk.util.MicMode
import app.pivo.android.sdk.util.Noise
import app.pivo.android.sdk.util.Sound
import ble.BluetoothController
import command.MicBLECommandBuilder
import headset.HeadsetEventParser

class MicController(application: Application) {

    internal var bluetoothController: BluetoothController
    private var bluetoothControllerCallback = HeadsetEventParser()

    init {
        bluetoothController = BluetoothController(application)
        bluetoothController.callback = bluetoothControllerCallback
    }

    fun setConnectionOnOffLastDevice(connectByMacAddress: Boolean) {
        bluetoothController.setConnectionOnOff(connectByMacAddress)
    }

    fun addScanedDevice(device: PivoDevice) {
        bluetoothControllerCallback.onDeviceScanned(device)
    }

    fun getName(): String? {
        return if (bluetoothController.isConnected() == true) bluetoothController?.device?.name else null
    }

    fun getDeviceInfo() {
        bluetoothController.write(MicBLECommandBuilder.getDeviceInfo())
    }

    fun getMicStatus() {
        bluetoothController.write(MicBLECommandBuilder.getMicStatus())
    }

    fun changeName(name: String) {
        if (!name.isEmpty()) {
            val command = MicBLECommandBuilder.changeHeadsetName(name)
            if (command != null) {
                bluetoothController.write(command)
            }
        }
    }

    fun requestBatteryLevel() {
        bluetoothController.write(MicBLECommandBuilder.requestBatteryLevel())
    }

    fun switchLED(ledMode: LED) {
        bluetoothController.write(MicBLECommandBuilder.switchLED(ledMode))
    }

    fun switchNoise(noise: Noise) {
        bluetoothController.write(MicBLECommandBuilder.switchNoise(noise))
    }

    fun switchSound(sound: Sound) {
        bluetoothController.write(MicBLECommandBuilder.switchSound(sound))
    }

    fun requestMacAddress() {
        bluetoothController.write(MicBLECommandBuilder.requestMacAddress())
    }
    fun requestSerialNumber() {
        bluetoothController.write(MicBLECommandBuilder.requestSerialNumber())
    }
    fun selectMicMode(micMode: MicMode) {
        bluetoothController.write(MicBLECommandBuilder.selectMicMode(micMode))
    }
    fun setBypassMode(bypass: Bypass) {
        bluetoothController.write(MicBLECommandBuilder.setBypass(bypass))
    }
}
