/*
 * Disconnects the Bluetooth link of the controller that matches a device type, and reads every
 * controller from ControllerRegistry, so those fields must be set before any call. The MIC case
 * also resets the mic pairing state and, if the pairing still holds a device, reconnects to it by
 * MAC address. The ANY case drops the pod, mic and light links in turn.
 */
package app.pivo.android.sdk.controller

import app.pivo.android.sdk.model.DeviceMainType
import app.pivo.android.sdk.model.PivoDevice
import bluetooth.PairingManager

/**
 * デバイスの種類に応じて接続 (ポッド、マイク、ライト) を切断する
 */
internal abstract class DeviceDisconnector {

    companion object {
        fun disconnectDevices(deviceType: DeviceMainType) {
            when (deviceType) {
                DeviceMainType.POD -> {
                    ControllerRegistry.podController.bluetoothController.disconnect()
                }
                DeviceMainType.MIC -> {
                    ControllerRegistry.micController.bluetoothController.disconnect()

                    // ペアリング状態をリセットし、保持しているデバイスへ再接続する
                    val pairing: PairingManager = ControllerRegistry.micPairing
                    pairing.reset()
                    // The device is read after reset(), so the reconnect only happens if the
                    // pairing still holds a device at that point.
                    val device: PivoDevice? = pairing.device
                    if (device != null) {
                        pairing.bleConnector.connectToDevice(device.macAddress)
                    }
                }
                DeviceMainType.LIGHT -> {
                    ControllerRegistry.lightController.bluetoothController.disconnect()
                }
                // Unlike the MIC case, this case does not reset the mic pairing and does not
                // reconnect.
                DeviceMainType.ANY -> {
                    ControllerRegistry.podController.bluetoothController.disconnect()
                    ControllerRegistry.micController.bluetoothController.disconnect()
                    ControllerRegistry.lightController.bluetoothController.disconnect()
                }
            }
        }
    }
}
