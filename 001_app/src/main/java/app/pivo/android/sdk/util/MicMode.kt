/*
 * Four mic settings: internal only, external only, default, or all off.
 */
package app.pivo.android.sdk.util

enum class MicMode {
    INTERNAL_MIC_ONLY,
    EXTERNAL_MIC_ONLY,
    DEFAULT,
    ALL_MIC_OFF
}
