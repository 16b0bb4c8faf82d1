/*
 * Wraps a serial number string; two instances are equal when their strings match.
 */
package app.pivo.android.podsdk.model

data class SerialNumber(val serialNumber: String)
