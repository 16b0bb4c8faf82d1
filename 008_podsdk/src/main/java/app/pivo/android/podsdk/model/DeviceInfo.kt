/*
 * Holds a Pod's category plus its MAC address, optional serial number and name. The setters are
 * internal, so only code in the same module can change them after construction.
 */
package app.pivo.android.podsdk.model

import java.io.Serializable

class DeviceInfo( private val pivoDeviceCategory: PivoDeviceCategory) : Serializable {

    constructor(pivoDeviceCategory: PivoDeviceCategory, macAddress : String) : this( pivoDeviceCategory) {
        this.macAddress = macAddress
    }

    constructor(pivoDeviceCategory: PivoDeviceCategory, macAddress : String, serialNumber: String) : this(pivoDeviceCategory,  macAddress) {
        this.serialNumber=serialNumber
        this.macAddress=macAddress

    }

    val pivoCategory: PivoDeviceCategory
        get() = pivoDeviceCategory

    var macAddress: String = ""
        internal set

    /**
     * Stays null unless the three-argument constructor supplies it.
     */
    var serialNumber: String? = null
        internal set

    var name: String = ""
        internal set

    internal var deviceInfoInHex: String = ""

    override fun toString(): String {
        // The serial part appears only when non-null, e.g. "category= POD_X ,)" without one.
        return "DeviceInfo(name=$name, macAddress=$macAddress, category= $pivoDeviceCategory ${if(serialNumber == null) "" else ", serialNumber=$serialNumber"},${ "" })"

    }
}
