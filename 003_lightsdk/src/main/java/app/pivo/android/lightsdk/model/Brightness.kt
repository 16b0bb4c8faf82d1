/*
 * Pairs warm and cool values; isValidBrightnessLevel passes only if both lie in 0 to 100
 * inclusive, so (100, 0) passes and (101, 0) fails.
 */
package app.pivo.android.lightsdk.model

data class Brightness(val warm: Int, val cool: Int) {
    fun isValidBrightnessLevel(): Boolean {
        return warm in 0..100 && cool in 0..100
    }
}
