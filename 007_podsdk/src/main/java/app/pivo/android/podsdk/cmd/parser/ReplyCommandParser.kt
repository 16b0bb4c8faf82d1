/*
 * Declares the contract for turning one raw reply frame into a PivoEvent.
 */
package app.pivo.android.podsdk.cmd.parser

import app.pivo.android.podsdk.model.PivoEvent

internal interface ReplyCommandParser {
    fun getEvent(bytes: ByteArray): PivoEvent
}
