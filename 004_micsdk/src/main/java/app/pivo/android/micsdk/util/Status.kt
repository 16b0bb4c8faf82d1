/*
 * Names two power-down states: going to sleep and going to be off.
 */
package app.pivo.android.micsdk.util

enum class Status {
    GOING_TO_SLEEP,
    GOING_TO_BE_OFF
}
