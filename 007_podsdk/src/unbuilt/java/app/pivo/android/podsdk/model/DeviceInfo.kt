/*
 * Serializable record of a device's category, MAC address, optional serial number, name and hex
 * info. Category is fixed at construction; MAC and serial can also be changed from inside the
 * module, and name and hex only through internal setters.
 */
package app.pivo.android.podsdk.model

import java.io.Serializable

class DeviceInfo(private val pivoDeviceCategory: PivoDeviceCategory) : Serializable {
    private var name: String = ""

    var macAddress: String = ""
        internal set
    var serialNumber: String? = null
        internal set
    private var deviceInfoInHex: String = ""

    val pivoCategory: PivoDeviceCategory
        get() = pivoDeviceCategory

    constructor(pivoDeviceCategory: PivoDeviceCategory, macAddress: String) : this(pivoDeviceCategory) {
        this.macAddress = macAddress
    }

    constructor(pivoDeviceCategory: PivoDeviceCategory, macAddress: String, serialNumber: String) : this(pivoDeviceCategory, macAddress) {
        this.serialNumber = serialNumber
        this.macAddress = macAddress
    }

    internal fun setName(name: String) {
        this.name = name
    }

    internal fun setDeviceInfoInHex(value: String) {
        deviceInfoInHex = value
    }

    /**
     * With a null serial the output ends "category= X ,)", with no serial segment. The hex info is
     * never printed.
     */
    override fun toString(): String {
        return "DeviceInfo(name=$name, " +
                "macAddress=$macAddress, " +
                "category= $pivoDeviceCategory " +
                "${if (serialNumber != null) ", serialNumber=$serialNumber" else ""}" +
                ",)"
    }
}
