/*
 * Routes scan, connect, disconnect and connection-state calls to the pod, mic and light
 * controllers held by the ControllerRegistry singleton. Callers from Java see each member as a
 * static method. The scan controller's deviceUuids map holds the state these methods pass around:
 * scan fills it for the requested device family, and connectTo gives it to whichever Bluetooth
 * controller matches the device. A scan runs only while deviceCallback is null, so cancelScan must
 * run before a second scan can start.
 */
package app.pivo.android.sdk.controller

import android.os.Build
import androidx.annotation.RequiresApi
import app.pivo.android.micsdk.pairing.PairingConnectionListener
import app.pivo.android.sdk.controller.DeviceDisconnector.Companion.disconnectDevices
import app.pivo.android.sdk.model.DeviceMainType
import app.pivo.android.sdk.model.PivoDevice
import app.pivo.android.sdk.model.PivoType
import u.LightDeviceUuids
import u.MicDeviceUuids
import u.PodDeviceUuids

/**
 * The members live in the companion object, and RequiresApi makes lint demand API 23 or higher at
 * every call site.
 */
@Retention(AnnotationRetention.BINARY)
@RequiresApi(Build.VERSION_CODES.M)
annotation class DeviceCtrl {

    companion object {

        @JvmStatic
        fun scan(type: DeviceMainType) {
            val reg = ControllerRegistry.getInstance()
            // A non-null deviceCallback means an earlier scan call is still active, so a repeat
            // call does nothing until cancelScan clears it.
            if (reg.scanController.deviceCallback == null) {
                // All four UUID maps are emptied, so a new scan and any later connect start from
                // the requested family only.
                reg.scanController.deviceUuids.clear()
                reg.micController.bluetoothController.deviceUuids.clear()
                reg.lightController.bluetoothController.deviceUuids.clear()
                reg.podController.bluetoothController.deviceUuids.clear()

                val uuids = when (type) {
                    DeviceMainType.POD -> PodDeviceUuids.podDevices
                    DeviceMainType.MIC -> MicDeviceUuids.micDevices
                    DeviceMainType.LIGHT -> LightDeviceUuids.lightDevices
                    // Map plus keeps the right-hand value for a duplicate key, so a UUID found in
                    // both the pod and light tables ends up with the light value.
                    DeviceMainType.ANY -> PodDeviceUuids.podDevices + MicDeviceUuids.micDevices + LightDeviceUuids.lightDevices
                }

                reg.scanController.deviceCallback = ScannedDeviceHandler()
                // Name matching is switched on for POD and ANY only; MIC and LIGHT scans rely on
                // UUIDs alone.
                reg.scanController.scanByName = type == DeviceMainType.POD || type == DeviceMainType.ANY

                // If a scan disposable still exists, the callback is replaced but the map is not
                // refilled and start is skipped.
                if (reg.scanController.scanDisposable == null) {
                    reg.scanController.deviceUuids.putAll(uuids)
                    reg.scanController.start()
                }
            }
        }

        @JvmStatic
        fun cancelScan() {
            val reg = ControllerRegistry.getInstance()
            // Clearing the callback after cancel reopens the guard in scan.
            reg.scanController.cancel()
            reg.scanController.deviceCallback = null
        }

        @JvmStatic
        fun connectTo(device: PivoDevice) {
            val reg = ControllerRegistry.getInstance()
            val scanUuids = reg.scanController.deviceUuids

            // An empty map means no scan filled it, so it is filled from the device's own type:
            // LIGHT maps to LIGHT, MIC to MIC, and every other type to POD. The type is never ANY
            // here; that branch only makes the when exhaustive.
            if (scanUuids.isEmpty()) {
                val type = when (device.pivoType) {
                    PivoType.LIGHT -> DeviceMainType.LIGHT
                    PivoType.MIC -> DeviceMainType.MIC
                    else -> DeviceMainType.POD
                }
                val uuids = when (type) {
                    DeviceMainType.POD -> PodDeviceUuids.podDevices
                    DeviceMainType.MIC -> MicDeviceUuids.micDevices
                    DeviceMainType.LIGHT -> LightDeviceUuids.lightDevices
                    DeviceMainType.ANY -> PodDeviceUuids.podDevices + MicDeviceUuids.micDevices + LightDeviceUuids.lightDevices
                }
                scanUuids.putAll(uuids)
            }

            // Each branch first drops any existing connection of the same family, then assigns the
            // UUID map before connecting, so the controller has UUIDs when the connect starts.
            when (device.pivoType) {
                PivoType.LIGHT -> {
                    if (reg.lightController.bluetoothController.isConnected) {
                        disconnectDevices(DeviceMainType.LIGHT)
                    }
                    reg.lightController.bluetoothController.deviceUuids = scanUuids
                    reg.lightController.bluetoothController.connectDevice(device)
                }
                PivoType.MIC -> {
                    if (reg.micController.bluetoothController.isConnected) {
                        disconnectDevices(DeviceMainType.MIC)
                    }
                    reg.micController.bluetoothController.deviceUuids = scanUuids
                    reg.micController.bluetoothController.connectDevice(device)
                }
                else -> {
                    if (reg.podController.bluetoothController.isConnected) {
                        disconnectDevices(DeviceMainType.POD)
                    }
                    reg.podController.bluetoothController.deviceUuids = scanUuids
                    // Pods connect through connect with a null second argument, unlike mic and
                    // light, and the device is recorded on the pod controller after the call.
                    reg.podController.bluetoothController.connect(device, null)
                    reg.podController.podDevice = device
                }
            }
        }

        @JvmStatic
        fun connectToMicWithPairing(device: PivoDevice, listener: PairingConnectionListener) {
            ControllerRegistry.getInstance().micPairing.connectToDeviceWithPairing(device, listener)
        }

        @JvmStatic
        fun disconnect(device: DeviceMainType) {
            when (device) {
                DeviceMainType.POD -> ControllerRegistry.getInstance().podController.bluetoothController.disconnect()
                // The mic is the only family whose single disconnect is followed by a pairing
                // reConnect call.
                DeviceMainType.MIC -> { ControllerRegistry.getInstance().micController.bluetoothController.disconnect()
                                        ControllerRegistry.getInstance().micPairing.reConnect()
                }
                DeviceMainType.LIGHT -> ControllerRegistry.getInstance().lightController.bluetoothController.disconnect()
                // ANY disconnects all three controllers without the mic reConnect step.
                DeviceMainType.ANY -> {
                    val reg = ControllerRegistry.getInstance()
                    reg.podController.bluetoothController.disconnect()
                    reg.micController.bluetoothController.disconnect()
                    reg.lightController.bluetoothController.disconnect()
                }
            }
        }

        @JvmStatic
        fun micWaitConnectionJobCancel() {
            ControllerRegistry.getInstance().micPairing.cancelConnectionJob()
        }

        @JvmStatic
        fun isConnected(device: DeviceMainType): Boolean {
            return when (device) {
                DeviceMainType.POD -> ControllerRegistry.getInstance().podController.bluetoothController.isConnected
                DeviceMainType.MIC -> ControllerRegistry.getInstance().micController.bluetoothController.isConnected
                DeviceMainType.LIGHT -> ControllerRegistry.getInstance().lightController.bluetoothController.isConnected
                else -> false
            }
        }

        /**
         * These getters read the registry on every access instead of caching a controller.
         */
        @JvmStatic
        val podController: PodController
            get() = ControllerRegistry.getInstance().podController

        @JvmStatic
        val lightController: LightController
            get() = ControllerRegistry.getInstance().lightController

        @JvmStatic
        val micController: MicController
            get() = ControllerRegistry.getInstance().micController
    }
}
