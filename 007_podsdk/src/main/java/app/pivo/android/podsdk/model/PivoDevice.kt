package app.pivo.android.podsdk.model

/**
 * A pod found by scan: its advertised name and the MAC address that connectTo uses.
 */
data class PivoDevice(val name: String, val macAddress: String)
