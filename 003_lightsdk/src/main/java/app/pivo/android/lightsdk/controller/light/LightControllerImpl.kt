/*
 * Puts the LightController calls onto a Bluetooth link. The constructor builds a
 * BluetoothControllerImpl whose callback object forwards every link event to the ReplyHandler, so
 * scan results, connection changes and device notifications all reach the caller there. Connection
 * calls pass straight through, while each command asks commandGenerator for bytes and writes them.
 * Device answers come back only as notifications, and commandGenerator and deviceInfo are the
 * state the callback shares with the command methods.
 */
package app.pivo.android.lightsdk.controller.light

import android.content.Context

import app.pivo.android.lightsdk.command.CommandGenerator
import app.pivo.android.lightsdk.command.impl.LightCmdGeneratorImpl
import app.pivo.android.lightsdk.controller.ble.BluetoothController
import app.pivo.android.lightsdk.controller.ble.BluetoothControllerCallback
import app.pivo.android.lightsdk.controller.ble.BluetoothControllerImpl
import app.pivo.android.lightsdk.model.Brightness
import app.pivo.android.lightsdk.model.DeviceInfo
import app.pivo.android.lightsdk.model.LightDevice
import app.pivo.android.lightsdk.model.LightPattern
import app.pivo.android.lightsdk.reply.ReplyHandler
import app.pivo.android.lightsdk.uuid.pivoDeviceUUIDs

/**
 * Implementation of [LightController]
 */
class LightControllerImpl(
    context: Context,
    private val replyHandler: ReplyHandler
) : LightController {

    /**
     * Assigned once in init and never cleared here, so after construction the ?. calls below
     * always reach the controller.
     */
    private var bluetoothController: BluetoothController? = null

    /**
     * Replaced on every established connection; a command sent before that reaches write(),
     * which reports the missing link as a connection failure.
     */
    private var commandGenerator: CommandGenerator = LightCmdGeneratorImpl()

    private var deviceInfo: DeviceInfo? = null

    init {

        // Only the failure and success callbacks add a step before the handler hears of them: a
        // failure clears deviceInfo, and a success swaps in a new generator.
        bluetoothController = BluetoothControllerImpl(context, object : BluetoothControllerCallback {

            override fun onAddDevice(device: LightDevice) {
                replyHandler.onAddDevice(device)
            }

            override fun onConnectionFailed() {
                deviceInfo = null
                replyHandler.onConnectionFailed()
            }

            override fun onConnectionEstablished() {
                // A new generator on each connection means whatever state it keeps never carries
                // over from an earlier link.
                commandGenerator = LightCmdGeneratorImpl()
                replyHandler.onConnectionEstablished()
            }

            override fun onNotificationReceived(bytes: ByteArray) {
                replyHandler.onNotificationReceived(bytes)
            }
        }, pivoDeviceUUIDs)
    }

    override fun scan() {
        bluetoothController?.scan()
    }

    override fun connectTo(device: LightDevice) {
        bluetoothController?.connectTo(device)
    }

    override fun stopScan() {
        bluetoothController?.cancelScan()
    }

    override fun disconnect() {
        bluetoothController?.disconnect()
    }

    /**
     * Reports false rather than null when there is no Bluetooth controller.
     */
    override fun isConnected() = bluetoothController?.isConnected() ?: false

    /**
     * Null whenever the Bluetooth controller gives no device or that device has no name.
     */
    override val name: String?
        get() = bluetoothController?.getDevice()?.name

    override fun changeName(name: String) {
        // The generator may give null for a name; then nothing is written and no reply is raised
        // here.
        commandGenerator.getChangeNameBytes(name)?.also {
            bluetoothController?.write(bytes = it)
        }
    }

    override fun getDeviceInfo() {
        // Parameterless requests write the generator's bytes directly, without the null guard that
        // the argument-taking commands use.
        bluetoothController?.write(bytes = commandGenerator.getDeviceInfoBytes())
    }

    override fun requestBatteryLevel() {
        bluetoothController?.write(bytes = commandGenerator.getBatteryLevelBytes())
    }

    override fun requestMacAddress() {
        bluetoothController?.write(bytes = commandGenerator.getMacAddressBytes())
    }

    override fun requestSerialNumber() {
        bluetoothController?.write(bytes = commandGenerator.getSerialNumberBytes())
    }

    override fun stopLightPreset() {
        bluetoothController?.write(bytes = commandGenerator.getStopLightPresetBytes())
    }

    override fun runLightPreset(brightness: Brightness, interval: Double,
        patternType: LightPattern) {
        // Same null guard as changeName: arguments the generator turns into null produce no write.
        commandGenerator.getRunLightPresetBytes(brightness, interval, patternType)?.also {
            bluetoothController?.write(bytes = it)
        }
    }

    override fun getBrightnessLevel() {
        bluetoothController?.write(bytes = commandGenerator.getBrightnessLevelBytes())
    }

    override fun turnOffLight() {
        bluetoothController?.write(bytes = commandGenerator.getTurnOffLightBytes())
    }

    override fun turnOnLight(brightness: Brightness) {
        commandGenerator.getTurnOnLightBytes(brightness)?.also {
            bluetoothController?.write(bytes = it)
        }
    }

    override fun dimSmoothly(brightness: Brightness) {
        commandGenerator.getDimSmoothlyBytes(brightness)?.also {
            bluetoothController?.write(bytes = it)
        }
    }

    override fun flash1X(brightness: Brightness) {
        commandGenerator.getFlash1XBytes(brightness)?.also {
            bluetoothController?.write(bytes = it)
        }
    }
}
