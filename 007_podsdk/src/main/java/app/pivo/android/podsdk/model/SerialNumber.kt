/*
 * wraps a serial number string in its own typed value.
 */
package app.pivo.android.podsdk.model

data class SerialNumber(val serialNumber: String)
