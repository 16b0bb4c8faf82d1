/*
 * Asks the pod for its MAC address, serial number, battery level and info, renames it and sets its
 * connection timeout; none of the request calls returns the reply.
 */
package app.pivo.android.podsdk.controller.pivo

import app.pivo.android.podsdk.model.DeviceInfo

interface DeviceInfoRequester {
    fun getDeviceInfo(): DeviceInfo?
    fun requestMacAddress()
    fun requestDeviceInfo()
    fun requestSerialNumber()
    fun requestBatteryLevel()
    fun changeName(name: String)
    fun setConnectionTimeout(time: Int)
}
