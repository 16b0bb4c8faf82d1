/*
 * Enumerates two shutdown states: going to sleep or going off.
 */
package app.pivo.android.sdk.util

enum class Status {
    GOING_TO_SLEEP, GOING_TO_BE_OFF;
}
