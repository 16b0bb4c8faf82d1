/*
 * Lists the events a Bluetooth controller reports: devices found, connection success or failure,
 * and raw notification bytes.
 */
package app.pivo.android.micsdk.controller.ble

import app.pivo.android.micsdk.util.PivoMicDevice

interface BluetoothControllerCallback {
  fun onAddDevice(device: PivoMicDevice)
  fun onConnectionEstablished()
  fun onNotificationReceived(data: ByteArray)
  fun onConnectionFailed()
}
