/*
 * Open, mutable device model: a nullable display name, identifiers and type.
 */
package app.pivo.android.sdk.model

open class PivoDevice(var name: String?, var uuid : String, var macAddress: String, var pivoType: PivoType) {}
