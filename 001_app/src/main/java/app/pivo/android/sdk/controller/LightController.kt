/*
 * Builds command frames for a light device and writes them through its own BluetoothController,
 * which gets a LightReplyListener as its callback during construction. Requests without arguments
 * take their frames from LightCmdGeneratorImpl. Commands with arguments (rename, preset, on, dim,
 * flash) are assembled here from a shared two-byte prefix, a command byte and the payload.
 * Commands that check brightness send nothing when the check fails and do not tell the caller.
 * Scanned devices are not handled here; they are only published on PivoEventBus.
 */
package app.pivo.android.sdk.controller

import android.app.Application
import app.pivo.android.lightsdk.command.impl.LightCmdGeneratorImpl
import app.pivo.android.lightsdk.events.PivoEventBus
import app.pivo.android.lightsdk.model.Brightness
import app.pivo.android.lightsdk.model.LightPattern
import app.pivo.android.sdk.model.PivoDevice
import ble.BluetoothController
import light.LightReplyListener
import app.pivo.command.DecimalCodeTable

class LightController(application: Application) {

    private val bluetoothControllerCallback: LightReplyListener
    /**
     * DeviceCtrl reads isConnected, replaces deviceUuids and calls connectDevice on this
     * controller, so it is internal and mutable.
     */
    internal var bluetoothController: BluetoothController
    /** The light SDK's command frames, for the requests that carry no arguments. */
    private val commandGenerator = LightCmdGeneratorImpl()
    /**
     * Reports null while disconnected, even if the controller still holds a device.
     */
    val name: String? get() = if (bluetoothController.isConnected) bluetoothController.device?.name else null

    /**
     * The listener is attached during construction, before any command method can write.
     */
    init {
        bluetoothController = BluetoothController(application)
        bluetoothControllerCallback = LightReplyListener()
        bluetoothController.callback = bluetoothControllerCallback
    }

    fun addScanedDevice(device: PivoDevice) {
        // Only publishes the device under SCAN_DEVICE; nothing is connected.
        PivoEventBus.publish(PivoEventBus.SCAN_DEVICE, device)
    }

    fun changeName(name: String) {
        val codedBleCommandsTable = DecimalCodeTable.codeByValue
        // The frame is the fixed header, then the name length, a zero, then one byte per
        // character. "Ab" gives header, 2, 0, 65, 98, seven bytes in all. A length above 127 wraps
        // to a negative byte, so 200 becomes -56.
        var changeNameBytes = byteArrayOf(
            5,
            -49,
            127,
            name.length.toByte(),
            0
        )
        // each character is truncated to a single byte
        changeNameBytes += ByteArray(name.length) { name[it].code.toByte() }
        bluetoothController.write(changeNameBytes)
    }

    fun getDeviceInfo() {
        val codedBleCommandsTable = DecimalCodeTable.codeByValue
        // This and the other argument-free requests write the generator's frame unchanged and
        // return nothing; any answer arrives through the reply listener.
        val infoBytes = commandGenerator.getDeviceInfoBytes()
        bluetoothController.write(infoBytes)
    }

    fun requestBatteryLevel() {
        val codedBleCommandsTable = DecimalCodeTable.codeByValue
        val batteryBytes = commandGenerator.getBatteryLevelBytes()
        bluetoothController.write(batteryBytes)
    }

    fun requestMacAddress() {
        val codedBleCommandsTable = DecimalCodeTable.codeByValue
        val macAddressBytes = commandGenerator.getMacAddressBytes()
        bluetoothController.write(macAddressBytes)
    }

    fun requestSerialNumber() {
        val codedBleCommandsTable = DecimalCodeTable.codeByValue
        val serialNumberBytes = commandGenerator.getSerialNumberBytes()
        bluetoothController.write(serialNumberBytes)
    }

    fun stopLightPreset() {
        val codedBleCommandsTable = DecimalCodeTable.codeByValue
        val stopBytes = commandGenerator.getStopLightPresetBytes()
        bluetoothController.write(stopBytes)
    }

    fun runLightPreset(brightness: Brightness, interval: Double, patternType: LightPattern) {
        val codedBleCommandsTable = DecimalCodeTable.codeByValue
        val prefix = byteArrayOf(
            5,
            -49
        )
        // The lookup compares Double keys exactly, so an interval built by arithmetic that misses
        // a table key by rounding finds no code.
        val intervalCmd= codedBleCommandsTable[interval]

        // Either an invalid brightness or a missing interval code makes the frame null.
        val runPresetBytes = if (!brightness.isValidBrightnessLevel() || !codedBleCommandsTable.containsKey(interval) || intervalCmd == null) {
            null
        } else {
            // This gives eight bytes: the prefix, two fixed bytes, the pattern number 1 to 3 for
            // Type_1 to Type_3, the interval code, then the warm and cool levels.
            prefix + byteArrayOf(
                49,
                0,
                when (patternType) {
                    LightPattern.Type_1 -> 1
                    LightPattern.Type_2 -> 2
                    LightPattern.Type_3 -> 3
                }.toByte(),
                intervalCmd,
                brightness.warm.toByte(),
                brightness.cool.toByte()
            )
        }
        // A null frame is skipped without an error.
        runPresetBytes?.let { bluetoothController.write(it) }
    }

    fun getBrightnessLevel() {
        val codedBleCommandsTable = DecimalCodeTable.codeByValue
        val brightnessBytes = commandGenerator.getBrightnessLevelBytes()
        bluetoothController.write(brightnessBytes)
    }

    fun turnOffLight() {
        val codedBleCommandsTable = DecimalCodeTable.codeByValue
        val turnOffBytes = commandGenerator.getTurnOffLightBytes()
        bluetoothController.write(turnOffBytes)
    }

    fun turnOnLight(brightness: Brightness) {
        val codedBleCommandsTable = DecimalCodeTable.codeByValue
        // On, dim and flash frames share a six-byte layout (prefix, command byte, zero, warm,
        // cool) and differ only in the command byte.
        val turnOnLightBytes = if (brightness.isValidBrightnessLevel()) {
            byteArrayOf(
                5,
                -49,
                33,
                0,
                brightness.warm.toByte(),
                brightness.cool.toByte()
            )
        } else {
            null
        }
        // Invalid brightness means nothing is written.
        turnOnLightBytes?.let { bluetoothController.write(it) }
    }

    fun dimSmoothly(brightness: Brightness) {
        val codedBleCommandsTable = DecimalCodeTable.codeByValue

        val turnDimLightBytes =
            if (brightness.isValidBrightnessLevel()) {
                byteArrayOf(
                    5,
                    -49,
                    35,
                    0,
                    brightness.warm.toByte(),
                    brightness.cool.toByte()
                )
            } else {
                null
            }
        // As in turnOnLight, an invalid level writes nothing.
        turnDimLightBytes?.let { bluetoothController.write(it) }
    }

    fun flash1X(brightness: Brightness) {
        val codedBleCommandsTable = DecimalCodeTable.codeByValue

        val turnFlashLightBytes =
            if (brightness.isValidBrightnessLevel()) {
                 byteArrayOf(
                    5,
                    -49,
                    34,
                    0,
                    brightness.warm.toByte(),
                    brightness.cool.toByte()
                )
            } else {
                null
            }
        // As in turnOnLight, an invalid level writes nothing.
        turnFlashLightBytes?.let { bluetoothController.write(it) }
    }

}
