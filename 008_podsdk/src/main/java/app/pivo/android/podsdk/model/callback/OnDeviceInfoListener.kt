package app.pivo.android.podsdk.model.callback

import app.pivo.android.podsdk.model.DeviceInfo

/**
 * Every callback here has an empty default body, so an implementer overrides only the fields it
 * wants, for example only onSerialNumberReceived.
 */
interface OnDeviceInfoListener {
    /**
     * This will be called when the Device Information is received.
     *
     * @param deviceInfo POD's device information
     */
    fun onDeviceInfoReceived(deviceInfo: DeviceInfo) {}

    /**
     * Callback to be invoked when POD's MAC address is received.
     *
     * @param macAddress POD's MAC address
     */
    fun onMacAddressReceived(macAddress: String) {}

    /**
     * Callback to be invoked when POD's serial number is received.
     *
     * @param serialNumber POD's serial number
     */
    fun onSerialNumberReceived(serialNumber: String) {}

    /**
     * Callback to be invoked when the name of the POD has changed.
     *
     * @param name The current Name of the POD
     */
    fun onNameChanged(name: String) {}
}
