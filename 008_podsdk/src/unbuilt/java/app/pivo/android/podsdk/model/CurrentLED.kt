/*
 * Holds a brightness level and a list of LED colors; both are mutable.
 */
package app.pivo.android.podsdk.model

data class CurrentLED(var brightnessLevel: Int, var colors: List<LEDColor>)
