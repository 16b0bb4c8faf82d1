/*
 * Enumerates six named sound profiles, from NORMAL to TREBLE.
 */
package app.pivo.android.sdk.util

enum class Sound {
    NORMAL,
    BASS,
    SMOOTH,
    VIBRANT,
    VOICE,
    TREBLE;
}
