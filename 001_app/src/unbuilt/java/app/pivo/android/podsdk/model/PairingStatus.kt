/*
 * Fixed set of eight status constants; declaration order sets each ordinal.
 */
package app.pivo.android.podsdk.model

enum class PairingStatus {
    STARTED,
    CANCELLED,
    SUCCEED,
    FAILED,
    POWER_PRESSED_3_TIMES,
    POWER_PRESSED_IN_PAIRING,
    BACK_TO_NORMAL,
    PAIRING_SUCCESSFUL
}
