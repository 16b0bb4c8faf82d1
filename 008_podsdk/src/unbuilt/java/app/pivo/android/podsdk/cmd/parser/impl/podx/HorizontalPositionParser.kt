/*
 * Parses an exactly 8-byte horizontal position frame, building the position from bytes 6 and 7 via
 * ByteUtils.toInt; any other length or header gives null.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.model.HorizontalPosition
import app.pivo.android.podsdk.util.ByteUtils

class HorizontalPositionParser(private val bytes: ByteArray) {

    fun parse(): HorizontalPosition? {
        return if (bytes.size == 8 && bytes[3] == 'M'.toByte() && bytes[4] == '"'.toByte()) {
            HorizontalPosition(ByteUtils.toInt(byteArrayOf(bytes[6], bytes[7])))
        } else {
            null
        }
    }
}
