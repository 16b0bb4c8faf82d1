/*
 * Lists the four kinds of sound a Sound can name.
 */
package app.pivo.android.podsdk.model

enum class SoundType {
    ON,
    OFF,
    SUCCESS,
    DISCONNECTED
}
