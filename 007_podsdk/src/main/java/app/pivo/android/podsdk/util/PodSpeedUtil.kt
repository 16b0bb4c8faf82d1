/*
 * Lists the rotation speeds, in seconds per round, that a pod accepts, chosen by its category
 * version. Version 0 pods get a short fixed list and later versions a longer one. A negative
 * version gets a single 0.
 */
package app.pivo.android.podsdk.util

import app.pivo.android.podsdk.model.DeviceInfo

object PodSpeedUtil {
    /**
     * Returns the remote control speeds, in seconds per round, supported by the pod's version.
     */
    fun getRemoteSupportedSpeedsSecondsPerRound(deviceInfo: DeviceInfo): IntArray {
        return when {
            deviceInfo.pivoCategory.version == 0 -> {
                // Eleven speeds from 10 seconds to one hour.
                intArrayOf(10, 20, 30, 50, 60, 120, 300, 600, 1200, 1800, 3600)
            }
            deviceInfo.pivoCategory.version > 0 -> {
                // The version 0 list extended with 7200 to 86400 seconds, 17 values in all.
                intArrayOf(
                        10,
                        20,
                        30,
                        50,
                        60,
                        120,
                        300,
                        600,
                        1200,
                        1800,
                        3600,
                        7200,
                        10800,
                        21600,
                        43200,
                        64800,
                        86400
                )
            }
            else -> {
                intArrayOf(0)
            }
        }
    }

    /**
     * Returns the horizontal speeds, in seconds per round, supported by the pod's version.
     */
    fun getHorizontalSupportedSpeedsInSecondsPerRound(deviceInfo: DeviceInfo): IntArray {
        return when {
            deviceInfo.pivoCategory.version == 0 -> {
                intArrayOf(10, 20, 30, 50, 60, 120, 300, 600, 1200, 1800, 3600)
            }
            deviceInfo.pivoCategory.version > 0 -> {
                arrayOf(
                        (3..255).map { x -> x * 2 }.toIntArray(),
                        intArrayOf(600, 1200, 1800, 3600, 7200, 10800, 21600, 43200, 64800, 86400)
                ).flatMap { x -> x.asIterable() }.toIntArray()
            }
            else -> {
                intArrayOf(0)
            }
        }
    }
}
