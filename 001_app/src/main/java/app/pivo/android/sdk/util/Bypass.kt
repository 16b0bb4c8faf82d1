/*
 * Two-state switch, ON or OFF, held as the optional bypass field of DeviceStatus.
 */
package app.pivo.android.sdk.util

enum class Bypass {
    ON, OFF
}
