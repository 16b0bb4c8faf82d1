/*
 * Declares how callers scan for, connect to, query, write to and disconnect from a light device.
 */
package app.pivo.android.lightsdk.controller.ble

import app.pivo.android.lightsdk.model.LightDevice

interface BluetoothController {

    fun scan()

    fun connectTo(device: LightDevice)

    fun getDevice(): LightDevice?

    fun isConnected(): Boolean

    fun disconnect()

    fun cancelScan()

    fun write(bytes: ByteArray)

}
