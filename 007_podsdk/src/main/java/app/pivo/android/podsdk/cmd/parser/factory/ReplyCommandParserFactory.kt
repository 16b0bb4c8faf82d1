/*
 * Declares how a reply parser is obtained for one connected device.
 */
package app.pivo.android.podsdk.cmd.parser.factory

import app.pivo.android.podsdk.cmd.parser.ReplyCommandParser

internal interface ReplyCommandParserFactory {
    fun getReplyCommandParser(): ReplyCommandParser
}
