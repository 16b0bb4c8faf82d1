/*
 * Lists the Bluetooth operations a controller provides: scanning, connecting to a PivoMicDevice,
 * writing raw bytes and reporting connection state.
 */
package app.pivo.android.micsdk.controller.ble

import app.pivo.android.micsdk.util.PivoMicDevice

interface BluetoothController {
  fun scan()
  fun connectTo(device: PivoMicDevice)
  fun isConnected():Boolean
  fun cancelScan()
  fun disconnect()
  fun setConnectionOnOffLastDevice(isOn: Boolean)
  fun write(bytes: ByteArray)
  fun getDevice():PivoMicDevice?
}
