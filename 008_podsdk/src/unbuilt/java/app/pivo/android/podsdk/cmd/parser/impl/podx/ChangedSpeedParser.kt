/*
 * Reads a speed-change report from an exactly 8-byte frame, taking the speed from bytes 6 and 7
 * and always reporting isMoving false; other frames give null.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.model.ChangedSpeed
import app.pivo.android.podsdk.util.ByteUtils

class ChangedSpeedParser(private val bytes: ByteArray) {

    fun parse(): ChangedSpeed? {

        return if (bytes.size == 8 && bytes[3] == 'M'.toByte() && bytes[4] == '4'.toByte()) {
            return ChangedSpeed(isMoving = false,
                    speed = ByteUtils.toInt(byteArrayOf(bytes[6], bytes[7])))
        } else {
            null
        }
    }
}
