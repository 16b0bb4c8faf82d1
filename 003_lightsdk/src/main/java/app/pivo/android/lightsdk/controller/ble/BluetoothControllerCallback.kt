/*
 * Receives controller results: discovered devices, connection success or failure, and incoming
 * notification bytes.
 */
package app.pivo.android.lightsdk.controller.ble

import app.pivo.android.lightsdk.model.LightDevice

interface BluetoothControllerCallback {

    fun onAddDevice(device: LightDevice)

    fun onConnectionEstablished()

    fun onConnectionFailed()

    fun onNotificationReceived(bytes: ByteArray)

}
