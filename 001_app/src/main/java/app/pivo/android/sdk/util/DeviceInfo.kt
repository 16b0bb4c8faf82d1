/*
 * Pairs a device Model with an integer version, compared by reference.
 */
package app.pivo.android.sdk.util

class DeviceInfo(
    val model: Model,
    val version: Int
)
