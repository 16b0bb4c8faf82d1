/*
 * Declares how pods are found by scanning, connected to, disconnected from and checked for a live
 * link.
 */
package app.pivo.android.podsdk.controller.pivo

import app.pivo.android.podsdk.model.PivoDevice

interface ConnectionRequester {

    fun scan()

    fun connectTo(device: PivoDevice)

    fun stopScan()

    fun disconnect()

    fun isConnected(): Boolean
}
