/*
 * holds a status code, and only a status of exactly 1 counts as success.
 */
package app.pivo.android.podsdk.model

data class SetLED(var status: Int) {
    fun isSuccess() = status == 1
}
