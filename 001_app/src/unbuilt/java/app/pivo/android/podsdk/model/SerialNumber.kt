/*
 * Wraps a serial number string, so equality compares that string.
 */
package app.pivo.android.podsdk.model

data class SerialNumber(val serialNumber: String)
