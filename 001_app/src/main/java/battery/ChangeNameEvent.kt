package battery

/**
 * Carries the name reported by the device
 */

data class ChangeNameEvent(val name: String) : Event()
