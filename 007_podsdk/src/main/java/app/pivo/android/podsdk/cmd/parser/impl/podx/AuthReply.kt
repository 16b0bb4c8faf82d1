/*
 * Decodes an authentication notification into an AuthState, with byte 6 choosing the case. A byte
 * 6 of 0x01 carries two 32-bit values, 0x03 carries a result in byte 7, and any other value counts
 * as failure.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx

import app.pivo.android.podsdk.auth.AuthState
import app.pivo.android.podsdk.cmd.parser.impl.Reply

internal class AuthReply(private val bytes: ByteArray) : Reply<AuthState> {
    override fun getData(): AuthState {
        if (bytes[6] == 0x01.toByte()) {
            // Bytes 8 to 11 form a big-endian Int, and masking each with 0xff stops sign
            // extension, so 00 00 01 02 gives 258.
            val inquiry = ((0xff and bytes[8].toInt()) shl 24
                    or ((0xff and bytes[9].toInt()) shl 16)
                    or ((0xff and bytes[10].toInt()) shl 8)
                    or (0xff and bytes[11].toInt()))

            val answer = ((0xff and bytes[12].toInt()) shl 24
                    or ((0xff and bytes[13].toInt()) shl 16)
                    or ((0xff and bytes[14].toInt()) shl 8)
                    or (0xff and bytes[15].toInt()))
            // The constructor receives answer first and inquiry second.
            return AuthState.AuthProgress(answer, inquiry)
        } else {
            if (bytes[6] == 0x03.toByte()) {
                return if (bytes[7] == 0x01.toByte()) {
                    AuthState.AuthSucceed
                } else {
                    AuthState.AuthFailed
                }
            }
            return AuthState.AuthFailed
        }
    }

    companion object {
        fun isAuthNotification(bytes: ByteArray): Boolean =
            bytes.size >= 16 && bytes[4] == 0x6f.toByte()
    }
}
