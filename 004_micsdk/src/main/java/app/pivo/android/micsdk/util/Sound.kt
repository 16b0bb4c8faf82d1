/*
 * Lists six sound presets: NORMAL, BASS, SMOOTH, VIBRANT, VOICE and TREBLE.
 */
package app.pivo.android.micsdk.util

enum class Sound {
    NORMAL,
    BASS,
    SMOOTH,
    VIBRANT,
    VOICE,
    TREBLE
}
