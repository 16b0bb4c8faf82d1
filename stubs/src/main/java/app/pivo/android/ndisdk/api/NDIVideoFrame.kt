/*
 * Stand-in for the NDI SDK's (not served by any registry) video frame: resolution, pixel format, frame
 * rate and the pixel buffer that NDIService fills.
 */
package app.pivo.android.ndisdk.api

import java.nio.ByteBuffer

class NDIVideoFrame {
    var xResolution = 0
        private set
    var yResolution = 0
        private set
    var fourCCType = NDIFrameFourCCType.RGBA
        private set
    var frameRate = 0f
        private set
    lateinit var data: ByteBuffer

    fun setResolution(x: Int, y: Int) {
        xResolution = x
        yResolution = y
    }

    fun setFourCCType(type: NDIFrameFourCCType) {
        fourCCType = type
    }

    fun setFrameRate(numerator: Int, denominator: Int) {
        frameRate = numerator.toFloat() / denominator
    }

    fun close() {}
}
