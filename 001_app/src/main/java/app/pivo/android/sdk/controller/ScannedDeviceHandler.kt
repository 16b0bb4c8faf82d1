/*
 * Sends each scanned device on by its pivoType. MIC and LIGHT devices go only to their own
 * controllers. Any other type is published as a SCAN_DEVICE event and is also added to the pod
 * controller.
 */
package app.pivo.android.sdk.controller

import app.pivo.android.basicsdk.events.PivoEvent
import app.pivo.android.basicsdk.events.PivoEventBus
import app.pivo.android.sdk.model.PivoDevice
import app.pivo.android.sdk.model.PivoType
import ble.Marker

/**
 * BLEスキャンで検出したデバイスを対応するコントローラーへ振り分ける
 *
 * デバイスの種類ごとに (mic/light/pod) 受け渡す
 */
internal class ScannedDeviceHandler : Marker {
    override fun onDeviceScanned(device: PivoDevice) {
        when (device.pivoType) {
            PivoType.MIC -> ControllerRegistry.micController.addScanedDevice(device)
            PivoType.LIGHT -> ControllerRegistry.lightController.addScanedDevice(device)
            else -> {
                // Only pod and other non-mic, non-light devices produce a scan event; mic and
                // light scans publish nothing here.
                PivoEventBus.publish(
                    PivoEventBus.SCAN_DEVICE,
                    PivoEvent.Scanning(
                        PivoDevice(device.name, device.uuid, device.macAddress, device.pivoType)
                    )
                )
                ControllerRegistry.podController.addScanedDevice(device)
            }
        }
    }
}
