/*
 * Mutable holder pairing a brightness level with a list of LED colors.
 */
package app.pivo.android.podsdk.model

data class CurrentLED(var brightnessLevel: Int, var colors: List<LEDColor>)
