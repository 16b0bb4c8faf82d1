/*
 * Names the two units a Speed value can be stated in.
 */
package app.pivo.android.podsdk.model

enum class SpeedUnit {
    SEC_PER_ROUND,
    DEGREE_PER_SEC
}
