/*
 * Defines the operations a Bluetooth pod controller offers, covering scanning, connecting,
 * disconnecting, writing bytes and reporting connection state.
 */
package app.pivo.android.podsdk.controller.ble

import app.pivo.android.podsdk.model.PivoDevice

interface BluetoothController {

    val device: PivoDevice?


    fun scan()

    fun connectTo(device: PivoDevice)

    fun isConnected(): Boolean

    fun cancelScan()

    fun disconnect()

    fun write(bytes: ByteArray)
}
