package battery

/**
 * Carries the device MAC address
 */
data class MacAddressEvent(val macAddress: String) : Event()
