/*
 * Picks the reply parser that matches a device type, passing the device to every parser except the
 * remote's, which takes no arguments.
 */
package app.pivo.android.podsdk.cmd.parser.factory.impl

import app.pivo.android.podsdk.cmd.parser.ReplyCommandParser
import app.pivo.android.podsdk.cmd.parser.factory.ReplyCommandParserFactory
import app.pivo.android.podsdk.cmd.parser.impl.PodMaxReplyCommandParserImpl
import app.pivo.android.podsdk.cmd.parser.impl.PodRemoteReplyCommandParserImpl
import app.pivo.android.podsdk.cmd.parser.impl.PodReplyCommandParserImpl
import app.pivo.android.podsdk.cmd.parser.impl.PodXReplyCommandParserImpl
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PivoDeviceType

internal class ReplyCommandParserFactoryImpl(
    private val podType: PivoDeviceType,
    private val podDevice: PivoDevice
) : ReplyCommandParserFactory {
    override fun getReplyCommandParser(): ReplyCommandParser {
        // The when has no else branch, so it covers every PivoDeviceType. Each call builds a new
        // parser, so cached device info starts empty for each instance.
        return when (podType) {
            PivoDeviceType.POD -> PodReplyCommandParserImpl(podDevice)
            PivoDeviceType.POD_X -> PodXReplyCommandParserImpl(podDevice)
            PivoDeviceType.POD_MAX -> PodMaxReplyCommandParserImpl(podDevice)
            PivoDeviceType.POD_REMOTE -> PodRemoteReplyCommandParserImpl()
        }
    }
}
