/*
 * Lists the four sound kinds that a Sound value can carry.
 */
package app.pivo.android.podsdk.model

enum class SoundType {
    ON,
    OFF,
    SUCCESS,
    DISCONNECTED,
}
