/*
 * Holds one device's category, uuid, MAC address, optional serial number, name and hex string as a
 * Serializable object. Public code builds it from a category only, and internal constructors and
 * setters fill in the other fields.
 */
package app.pivo.android.podsdk.model

import java.io.Serializable

class DeviceInfo(private val pivoDeviceCategory: PivoDeviceCategory) : Serializable {
    val pivoCategory: PivoDeviceCategory
        get() = pivoDeviceCategory
    /**
     * Only the four-argument constructor sets uuid; every other path leaves it empty.
     */
    var uuid: String = ""
        private set
    var macAddress: String = ""
        internal set
    var serialNumber: String? = null
        internal set
    var name: String = ""
        internal set
    internal var deviceInfoInHex: String = ""

    internal constructor(pivoDeviceCategory: PivoDeviceCategory, macAddress: String) : this(pivoDeviceCategory) {
        this.macAddress = macAddress
    }

    internal constructor(pivoDeviceCategory: PivoDeviceCategory, uuid: String, macAddress: String, serialNumber: String) : this(pivoDeviceCategory, macAddress) {
        this.serialNumber = serialNumber
        this.uuid = uuid
        this.macAddress = macAddress
    }

    /**
     * The serialNumber part appears only when it is non-null.
     */
    override fun toString(): String {
        return "DeviceInfo(name=$name, uuid=$uuid, macAddress=$macAddress, category= $pivoDeviceCategory ${if (serialNumber != null) ", serialNumber=$serialNumber" else ""},InHex=$deviceInfoInHex)"
    }
}
