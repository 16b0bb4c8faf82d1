/*
 * Pairs warm and cool levels; valid only when both lie within 0..100 inclusive.
 */
package app.pivo.android.lightsdk.model

data class Brightness(val warm: Int, val cool: Int) {
    fun isValidBrightnessLevel() = warm in 0..100 && cool in 0..100
}
