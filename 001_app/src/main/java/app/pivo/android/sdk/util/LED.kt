/*
 * LED states: off, or white, blue or red, each steady or blinking.
 */
package app.pivo.android.sdk.util

enum class LED {
    OFF,
    BLINKING_WHITE,
    WHITE,
    BLINKING_BLUE,
    BLUE,
    BLINKING_RED,
    RED
}
