/*
 * Parses a 9-byte vertical position frame: bytes 6 and 7 form the position via ByteUtils.toInt,
 * and byte 8 is kept raw as the direction; other frames give null.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.model.GoToVerticalPosition
import app.pivo.android.podsdk.util.ByteUtils

class GoToVerticalPositionParser(private val bytes: ByteArray) {

    fun parse(): GoToVerticalPosition? {
        return if (bytes.size == 9 && bytes[3] == 77.toByte() && bytes[4] == 51.toByte()) {
            GoToVerticalPosition(position = ByteUtils.toInt(byteArrayOf(bytes[6], bytes[7])),
                    direction = bytes[8])
        } else {
            null
        }
    }
}
