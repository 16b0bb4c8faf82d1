/*
 * Callbacks for device information, each with an empty default body, so implementers override only
 * what they need.
 */
package app.pivo.android.podsdk.model.callback

import app.pivo.android.podsdk.model.DeviceInfo

interface OnDeviceInfoListener {
    fun onDeviceInfoReceived(deviceInfo: DeviceInfo) {}

    fun onMacAddressReceived(macAddress: String) {}

    fun onSerialNumberReceived(serialNumber: String) {}

    fun onNameChanged(name: String) {}
}
