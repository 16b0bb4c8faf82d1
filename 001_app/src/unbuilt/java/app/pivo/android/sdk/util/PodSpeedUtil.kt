/*
 * Lists the rotation speeds, in seconds per round, that a device supports, chosen by its category
 * version. Version 0 gets the same eleven presets, from ten seconds to one hour, in both lists.
 * Versions above 0 get 17 remote presets, up to 24 hours. Their horizontal list is a 2-second grid
 * from 6 to 510 seconds followed by ten long presets. A negative version falls through both
 * branches and returns a one-element array holding 0.
 */
package app.pivo.android.sdk.util

import app.pivo.android.podsdk.model.DeviceInfo

object PodSpeedUtil {

    fun getRemoteSupportedSpeedsSecondsPerRound(deviceInfo: DeviceInfo): IntArray {
        // Kept when the version is negative, so callers receive [0] rather than an empty array.
        var preSetValues: IntArray = intArrayOf(0)
        if (deviceInfo.pivoCategory.version == 0) {
            preSetValues =
                intArrayOf(
                    SecondsPerRound.TEN_SECONDS_PER_ROUND,
                    SecondsPerRound.TWENTY_SECONDS_PER_ROUND,
                    SecondsPerRound.THIRTY_SECONDS_PER_ROUND,
                    SecondsPerRound.FIFTY_SECONDS_PER_ROUND,
                    SecondsPerRound.ONE_MINUTE_PER_ROUND,
                    SecondsPerRound.TWO_MINUTES_PER_ROUND,
                    SecondsPerRound.FIVE_MINUTES_PER_ROUND,
                    SecondsPerRound.TEN_MINUTES_PER_ROUND,
                    SecondsPerRound.TWENTY_MINUTES_PER_ROUND,
                    SecondsPerRound.THIRTY_MINUTES_PER_ROUND,
                    SecondsPerRound.ONE_HOUR_PER_ROUND
                )
        } else if (deviceInfo.pivoCategory.version > 0) {
            // The same eleven values as version 0 plus six longer presets up to 24 hours, 17 in
            // all.
            preSetValues =
                intArrayOf(
                    SecondsPerRound.TEN_SECONDS_PER_ROUND,
                    SecondsPerRound.TWENTY_SECONDS_PER_ROUND,
                    SecondsPerRound.THIRTY_SECONDS_PER_ROUND,
                    SecondsPerRound.FIFTY_SECONDS_PER_ROUND,
                    SecondsPerRound.ONE_MINUTE_PER_ROUND,
                    SecondsPerRound.TWO_MINUTES_PER_ROUND,
                    SecondsPerRound.FIVE_MINUTES_PER_ROUND,
                    SecondsPerRound.TEN_MINUTES_PER_ROUND,
                    SecondsPerRound.TWENTY_MINUTES_PER_ROUND,
                    SecondsPerRound.THIRTY_MINUTES_PER_ROUND,
                    SecondsPerRound.ONE_HOUR_PER_ROUND,
                    SecondsPerRound.TWO_HOURS_PER_ROUND,
                    SecondsPerRound.THREE_HOURS_PER_ROUND,
                    SecondsPerRound.SIX_HOURS_PER_ROUND,
                    SecondsPerRound.TWELVE_HOURS_PER_ROUND,
                    SecondsPerRound.EIGHTEEN_HOURS_PER_ROUND,
                    SecondsPerRound.TWENTY_FOUR_HOURS_PER_ROUND
                )
        }
        return preSetValues
    }


    fun getHorizontalSupportedSpeedsInSecondsPerRound(deviceInfo: DeviceInfo): IntArray {
        // The same [0] fallback applies to a negative version.
        var supportedSpeedHorizontal: IntArray = intArrayOf(0)
        if (deviceInfo.pivoCategory.version == 0) {
            supportedSpeedHorizontal =
                intArrayOf(
                    SecondsPerRound.TEN_SECONDS_PER_ROUND,
                    SecondsPerRound.TWENTY_SECONDS_PER_ROUND,
                    SecondsPerRound.THIRTY_SECONDS_PER_ROUND,
                    SecondsPerRound.FIFTY_SECONDS_PER_ROUND,
                    SecondsPerRound.ONE_MINUTE_PER_ROUND,
                    SecondsPerRound.TWO_MINUTES_PER_ROUND,
                    SecondsPerRound.FIVE_MINUTES_PER_ROUND,
                    SecondsPerRound.TEN_MINUTES_PER_ROUND,
                    SecondsPerRound.TWENTY_MINUTES_PER_ROUND,
                    SecondsPerRound.THIRTY_MINUTES_PER_ROUND,
                    SecondsPerRound.ONE_HOUR_PER_ROUND
                )
        } else if (deviceInfo.pivoCategory.version > 0) {

            // Counts the filled slots; after the loop it equals 253, the index of the first
            // preset.
            var speedIndex = 0
            // 253 stepped speeds (6..510 s) followed by 10 preset speeds
            supportedSpeedHorizontal = IntArray(263)

            // sec runs from 3 to 255, giving 253 values 6, 8, ..., 510 in steps of two seconds.
            for (sec in 3 until 256) {
                supportedSpeedHorizontal[speedIndex] = sec * 2
                speedIndex++
            }

            // Fills indices 253 to 262, exactly the last ten slots, so adding a preset requires
            // enlarging the 263-element array.
            supportedSpeedHorizontal[speedIndex] = SecondsPerRound.TEN_MINUTES_PER_ROUND
            supportedSpeedHorizontal[speedIndex + 1] = SecondsPerRound.TWENTY_MINUTES_PER_ROUND
            supportedSpeedHorizontal[speedIndex + 2] = SecondsPerRound.THIRTY_MINUTES_PER_ROUND
            supportedSpeedHorizontal[speedIndex + 3] = SecondsPerRound.ONE_HOUR_PER_ROUND
            supportedSpeedHorizontal[speedIndex + 4] = SecondsPerRound.TWO_HOURS_PER_ROUND
            supportedSpeedHorizontal[speedIndex + 5] = SecondsPerRound.THREE_HOURS_PER_ROUND
            supportedSpeedHorizontal[speedIndex + 6] = SecondsPerRound.SIX_HOURS_PER_ROUND
            supportedSpeedHorizontal[speedIndex + 7] = SecondsPerRound.TWELVE_HOURS_PER_ROUND
            supportedSpeedHorizontal[speedIndex + 8] = SecondsPerRound.EIGHTEEN_HOURS_PER_ROUND
            supportedSpeedHorizontal[speedIndex + 9] = SecondsPerRound.TWENTY_FOUR_HOURS_PER_ROUND
        }

        return supportedSpeedHorizontal
    }
}
