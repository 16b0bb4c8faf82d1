package app.pivo.android.podsdk.model.callback

import app.pivo.android.podsdk.model.CurrentLED
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.SetLED

/**
 * All four callbacks are abstract, so any implementer, including every OnPodListener, must handle
 * LED get, set, preset start and preset stop.
 */
interface OnLEDListener {
    /**
     * This will be called when current LED data is received
     *
     * @param led current LED state
     */
    fun onGetCurrentLED(led: CurrentLED)

    /**
     * This will be called when the LED is set
     *
     * @param led LED that was set
     */
    fun onSetLED(led: SetLED)

    /**
     * This will be called when a preset LED mode is turned on
     *
     * @param patternType preset type
     * @param brightnessLevel brightness
     */
    fun onLEDPreset(patternType: LightPatternType, brightnessLevel: Int)

    /**
     * This will be called when a preset LED mode is turned off
     */
    fun onLEDStopPreset()
}
