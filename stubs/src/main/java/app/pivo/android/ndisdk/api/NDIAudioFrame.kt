/*
 * Stand-in for the NDI SDK's (not served by any registry) audio frame: planar 32-bit float samples,
 * little-endian, one plane per channel.
 */
package app.pivo.android.ndisdk.api

import java.nio.ByteBuffer

class NDIAudioFrame {
    var sampleRate = 0
    var channels = 0
    var samples = 0
    var channelStride = 0
        private set
    lateinit var data: ByteBuffer

    fun setChannelStride(stride: Int) {
        channelStride = stride
    }

    fun close() {}
}
