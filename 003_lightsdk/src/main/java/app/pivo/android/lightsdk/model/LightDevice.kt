/*
 * Open class pairing an optional name with a non-null macAddress string, which subclasses may
 * extend.
 */
package app.pivo.android.lightsdk.model

open class LightDevice(val name: String?, val macAddress: String) {
}
