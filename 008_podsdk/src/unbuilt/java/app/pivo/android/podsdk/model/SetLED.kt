/*
 * Holds a mutable status code; isSuccess returns true only when status equals 1.
 */
package app.pivo.android.podsdk.model

data class SetLED(var status: Int) {
    fun isSuccess(): Boolean {
        return status == 1
    }
}
