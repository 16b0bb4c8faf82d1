/*
 * Immutable wrapper holding a serial number string, compared by content.
 */
package app.pivo.android.lightsdk.model

data class SerialNumber(val serialNumber: String)
