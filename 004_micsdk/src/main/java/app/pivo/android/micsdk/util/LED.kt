/*
 * Lists the indicator light states: off, or steady or blinking white, blue and red.
 */
package app.pivo.android.micsdk.util

enum class LED {
    OFF,
    BLINKING_WHITE,
    WHITE,
    BLINKING_BLUE,
    BLUE,
    BLINKING_RED,
    RED,
}
