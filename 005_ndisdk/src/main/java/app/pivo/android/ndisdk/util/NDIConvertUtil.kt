package app.pivo.android.ndisdk.util

import android.graphics.Bitmap
import android.media.Image
import android.renderscript.RenderScript
import java.nio.ByteBuffer

/** YUV_420_888 camera images to the RGBA pixels an NDI frame carries. */
object NDIConvertUtil {
    /**
     * RGBA bytes of [image], width x height x 4, computed from its Y, U and V planes with the
     * BT.601 video-range matrix. [renderScript] is kept as callers pass it.
     */
    fun convertYUVtoRGB(renderScript: RenderScript, image: Image): ByteBuffer {
        // Destructuring takes the first three planes, which YUV_420_888 orders Y, U, V.
        val (y, u, v) = image.planes
        // Four bytes per pixel: 640x480 takes 1228800 bytes.
        val out = ByteBuffer.allocateDirect(image.width * image.height * 4)
        for (row in 0 until image.height) {
            for (col in 0 until image.width) {
                // Integer BT.601 with 8 fractional bits: luma 16 gives 0 and luma 235 gives 255.
                val c = 298 * (sample(y, row, col) - 16)
                // Chroma is read at half resolution: one U and V pair serves each 2x2 block.
                val d = sample(u, row / 2, col / 2) - 128
                val e = sample(v, row / 2, col / 2) - 128
                // Bytes go out as R, G, B, then opaque alpha; +128 rounds before the shift, and
                // clamp keeps results in 0..255.
                out.put(clamp((c + 409 * e + 128) shr 8))
                out.put(clamp((c - 100 * d - 208 * e + 128) shr 8))
                out.put(clamp((c + 516 * d + 128) shr 8))
                out.put(0xFF.toByte())
            }
        }
        // Rewound so that readers start at byte 0; the cast is there because rewind is typed
        // Buffer on older Java.
        return out.rewind() as ByteBuffer
    }

    /** [convertYUVtoRGB] as an ARGB_8888 bitmap, whose memory holds RGBA bytes. */
    fun convertYUVtoRGBBitmap(renderScript: RenderScript, image: Image): Bitmap =
        Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888).apply {
            copyPixelsFromBuffer(convertYUVtoRGB(renderScript, image))
        }

    /**
     * Row and pixel stride handle padded rows and interleaved chroma; and 0xFF undoes the sign
     * extension of a byte.
     */
    private fun sample(plane: Image.Plane, row: Int, col: Int) =
        plane.buffer.get(row * plane.rowStride + col * plane.pixelStride).toInt() and 0xFF

    private fun clamp(value: Int) = value.coerceIn(0, 255).toByte()
}
