/*
 * Lists five headset notification kinds that the shared code can tell apart.
 */
package app.pivo.android.sdk.util

enum class HeadsetNotification {
    MAIN,
    PLUS,
    MINUS,
    DEVICE_STATUS,
    CONNECTIVITY_STATUS
}
