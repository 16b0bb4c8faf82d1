/*
 * Pairs a device's nullable name with its MAC address, and data-class equality compares both.
 */
package app.pivo.android.micsdk.util

data class PivoMicDevice(
    private var name: String?,
    private var macAddress: String
) {
    fun getMacAddress(): String = macAddress

    fun getName(): String? = name
}
