/*
 * Names the command kinds; WRONG_COMMAND comes first, so its ordinal is zero.
 */
package app.pivo.android.sdk.util

enum class Command {
    WRONG_COMMAND,
    DEVICE_INFO,
    BATTERY,
    LED,
    NOISE,
    SOUND,
    MAC_ADDRESS,
    SERIAL_NUM,
    CHANGE_NAME,
    HEADSET_NOTIFICATION,
    MIC_STATUS,
    MIC_MODE,
    BYPASS_STATUS
}
