/*
 * Holds an LED-setting status code; isSuccess is true only when status is 1.
 */
package app.pivo.android.podsdk.model

data class SetLED(var status: Int) {
    val isSuccess: Boolean
        get() = status == 1
}
