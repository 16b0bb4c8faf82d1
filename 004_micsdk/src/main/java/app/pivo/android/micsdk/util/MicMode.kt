/*
 * Enumerates four microphone choices: internal only, external only, default, or all off.
 */
package app.pivo.android.micsdk.util

enum class MicMode {
    INTERNAL_MIC_ONLY,
    EXTERNAL_MIC_ONLY,
    DEFAULT,
    ALL_MIC_OFF
}
