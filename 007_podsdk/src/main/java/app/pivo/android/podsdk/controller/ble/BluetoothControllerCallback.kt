/*
 * Receives controller events: connection success with the pod type, failure, incoming notification
 * bytes and discovered devices.
 */
package app.pivo.android.podsdk.controller.ble

import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PivoDeviceType

interface BluetoothControllerCallback {

    fun onConnectionEstablished(pod: PivoDeviceType)
    fun onConnectionFailed()
    fun onNotificationReceived(bytes: ByteArray)
    fun onAddDevice(device: PivoDevice)
}
