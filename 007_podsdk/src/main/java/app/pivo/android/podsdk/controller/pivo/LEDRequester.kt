/*
 * Declares LED control: setting a color, reading the current one, and starting or stopping a
 * preset pattern at a level.
 */
package app.pivo.android.podsdk.controller.pivo

import app.pivo.android.podsdk.model.CurrentLED
import app.pivo.android.podsdk.model.LightPatternType

interface LEDRequester {
    fun setLED(led: CurrentLED)

    fun getLEDColor()

    fun runLEDPreset(patternType: LightPatternType, level: Int)

    fun stopLEDPreset()
}
