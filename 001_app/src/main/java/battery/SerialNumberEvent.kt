package battery

/**
 * Device sends its serial number
 */
data class SerialNumberEvent(val serialNumber: String) : Event()
