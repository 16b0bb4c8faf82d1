/*
 * Stand-in for the NDI SDK's (not served by any registry) sender, which streams frames to NDI
 * receivers on the network. This one keeps what arrived: frame counts, the last video frame's size
 * and pixels, the last audio frame's samples. [last] is the newest sender made.
 */
package app.pivo.android.ndisdk.api

import java.nio.ByteOrder

class NDISender(val name: String, groups: String?, clockVideo: Boolean, private val clippingAudio: Boolean) {
    @Volatile var videoFrames = 0
    @Volatile var width = 0
    @Volatile var height = 0
    @Volatile var lastVideo = ByteArray(0)
    @Volatile var audioFrames = 0
    @Volatile var sampleRate = 0
    @Volatile var lastAudio = FloatArray(0)
    @Volatile var closed = false

    init {
        last = this
    }

    /** Reads width x height pixels from the start of the frame's buffer, as the native side does. */
    fun sendVideoFrame(frame: NDIVideoFrame) {
        val pixels = ByteArray(frame.xResolution * frame.yResolution * frame.fourCCType.bytesPerPixel)
        frame.data.get(0, pixels)
        width = frame.xResolution
        height = frame.yResolution
        lastVideo = pixels
        videoFrames++
    }

    /** Reads channels x samples floats; with clipping they are held to -1..1. */
    fun sendAudioFrame(frame: NDIAudioFrame) {
        val floats = frame.data.duplicate().order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        val samples = FloatArray(frame.channels * frame.samples) { floats.get(it) }
        lastAudio = if (clippingAudio) samples.map { it.coerceIn(-1f, 1f) }.toFloatArray() else samples
        sampleRate = frame.sampleRate
        audioFrames++
    }

    fun close() {
        closed = true
    }

    companion object {
        @Volatile var last: NDISender? = null
    }
}
