/*
 * Broad device categories, with ANY alongside the concrete kinds.
 */
package app.pivo.android.sdk.model

enum class DeviceMainType {
    ANY, POD, MIC, LIGHT
}
