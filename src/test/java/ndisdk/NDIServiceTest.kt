/*
 * Tests NDIService end to end under Robolectric with native graphics. start plugs in a mic input
 * at 16000, builds the service, and waits for the initialized callback and the first audio frame
 * on the NDISender the service created. Tests then read what that sender received (size, pixels,
 * frame counts and audio) and use the NsdManager shadow to check the registration. Video is
 * checked on a 4x2 RGBA image, red on the left and white on the right. It is sent either as a
 * hand-built YUV_420_888 Image or as an RGBA buffer, with a green 1x1 bitmap as the watermark.
 */
package ndisdk

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.media.Image
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Size
import android.util.SizeF
import app.pivo.android.ndisdk.NDIService
import app.pivo.android.ndisdk.NSDRegistrationFailedException
import app.pivo.android.ndisdk.api.NDISender
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.Host
import standin.StandInMicInput
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NDIServiceTest {
    private lateinit var service: NDIService
    private val events = mutableListOf<String>()

    /** Builds the service as a host app does and runs until NSD has registered it and audio flows. */
    private fun start(previewSize: SizeF = SizeF(4f, 2f), registered: Boolean = true): NDISender? {
        StandInMicInput(16000).plugIn()
        // NDISender.last is cleared so that the sender seen later is the one this service makes,
        // not one from an earlier test.
        NDISender.last = null
        service = NDIService.Builder().serviceName("cam").clippingAudio(false).previewSize(previewSize).build(Host.start())
        service.setOnNDIInitialized { events += "initialized" }
        service.setOnNDIDestroyed { events += "destroyed" }
        // With registered false there is no waiting, and the sender is returned as it stands at
        // once, possibly null.
        if (registered) assertTrue(Host.waitUntil { "initialized" in events && (NDISender.last?.audioFrames ?: 0) > 0 })
        return NDISender.last
    }

    @After
    fun destroy() {
        // Destroys only a registered service; the permission test never registers, so its service
        // is left alone.
        if (::service.isInitialized && service.isNsdRegistered()) service.destroy()
    }

    @Test
    fun registersWithNsdAndDestroys() {
        val sender = start()!!
        val nsd = shadowOf(Host.app.getSystemService(NsdManager::class.java))
        val info = NsdServiceInfo().apply { serviceName = "cam"; serviceType = "_ndi._tcp" }
        // The registration is looked up by name and type, and its port is 5960.
        assertEquals(5960, nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(info))?.port)
        assertTrue(service.isNsdRegistered())
        service.destroy()
        assertNull(nsd.getRegistrationListener(info))
        assertFalse(service.isNsdRegistered())
        // Destroy closes the sender and fires the destroyed callback, which follows initialized.
        assertTrue(sender.closed)
        assertEquals(listOf("initialized", "destroyed"), events)
    }

    @Test
    fun sendsYuvAndRgbFramesWithResolutionAndWatermark() {
        val sender = start()!!
        service.setResolution(Size(4, 2))
        // The sender sees the Size(4, 2) set by setResolution, and the YUV frame converts to
        // exactly the red-white pixels.
        service.sendYUVVideoFrame(redWhiteImage(), 4, 4, 2, 0f)
        assertEquals(Size(4, 2), Size(sender.width, sender.height))
        assertArrayEquals(redWhite, sender.lastVideo)
        // An RGBA buffer passes through unchanged, so the reversed array comes out reversed.
        service.sendRGBVideoFrame(ByteBuffer.wrap(redWhite.reversedArray()), 4, 4, 2)
        assertArrayEquals(redWhite.reversedArray(), sender.lastVideo)
        // With a 4 by 2 preview and a 4 by 2 frame the scale is 1, so the dot at point (2, 1)
        // covers pixel 1 * 4 + 2 = 6.
        service.setFrameWatermark(greenDot(), PointF(2f, 1f))
        service.sendYUVVideoFrame(redWhiteImage(), 4, 4, 2, 0f)
        assertArrayEquals(redWhite.with(6, GREEN), sender.lastVideo)
        service.sendRGBVideoFrame(ByteBuffer.wrap(redWhite), 4, 4, 2)
        assertArrayEquals(redWhite.with(6, GREEN), sender.lastVideo)
        // Every send counts, so four sends give four frames.
        assertEquals(4, sender.videoFrames)
    }

    @Test
    fun sendsMicAudioWhileRunning() {
        val sender = start()!!
        assertTrue(Host.waitUntil { sender.audioFrames >= 2 })
        assertEquals(16000, sender.sampleRate)
        assertEquals(2000, sender.lastAudio.size)
        // Audio arrives at the input's rate of 16000, in blocks of 2000 values whose peak is 0.5
        // within 0.01.
        assertEquals(0.5f, sender.lastAudio.max(), 0.01f)
    }

    @Test
    fun pauseStopsFramesAndResumeLetsThemThrough() {
        val sender = start()!!
        service.pause()
        // Audio frames are counted only after the pause has had 300 to settle, so only frames sent
        // later would change the count.
        Host.run(300)
        val audioFrames = sender.audioFrames
        service.sendRGBVideoFrame(ByteBuffer.wrap(redWhite), 4, 4, 2)
        Host.run(300)
        assertEquals(0, sender.videoFrames)
        assertEquals(audioFrames, sender.audioFrames)
        service.resume()
        service.sendRGBVideoFrame(ByteBuffer.wrap(redWhite), 4, 4, 2)
        // The frame sent after resume is counted with no wait, so the send reaches the sender
        // within the call.
        assertEquals(1, sender.videoFrames)
        assertTrue(Host.waitUntil { sender.audioFrames > audioFrames })
    }

    @Test
    fun frameBeforeRegistrationIsDropped() {
        start(registered = false)
        // Before registration no sender exists yet. The frame is not queued either: once
        // registered, the video count is 0.
        service.sendRGBVideoFrame(ByteBuffer.wrap(redWhite), 4, 4, 2)
        assertNull(NDISender.last)
        assertTrue(Host.waitUntil { "initialized" in events && (NDISender.last?.audioFrames ?: 0) > 0 })
        assertEquals(0, NDISender.last!!.videoFrames)
    }

    // Faults in the rules the jobs rest on

    @Test
    fun watermarkIsScaledFromPreviewAndFollowsItsPoint() {
        // A 2 by 1 preview against a 4 by 2 frame doubles the watermark, so the 1x1 dot becomes
        // 2x2.
        val sender = start(previewSize = SizeF(2f, 1f))!!
        service.setFrameWatermark(greenDot(), PointF(0f, 0f))
        service.sendRGBVideoFrame(ByteBuffer.wrap(redWhite), 4, 4, 2)
        // At point (0, 0), the 2x2 dot covers pixels 0, 1, 4 and 5 of the 4-wide frame.
        assertArrayEquals(redWhite.with(0, GREEN).with(1, GREEN).with(4, GREEN).with(5, GREEN), sender.lastVideo)
        // Moving the point to (1, 0) scales to column 2, giving pixels 2, 3, 6 and 7 without
        // setting the watermark again.
        service.setWatermarkPoint(PointF(1f, 0f))
        service.sendRGBVideoFrame(ByteBuffer.wrap(redWhite), 4, 4, 2)
        assertArrayEquals(redWhite.with(2, GREEN).with(3, GREEN).with(6, GREEN).with(7, GREEN), sender.lastVideo)
    }

    @Test
    fun missingMicPermissionFailsRegistration() {
        // RECORD_AUDIO is denied on the application before the service is built from it.
        shadowOf(Host.start()).denyPermissions(Manifest.permission.RECORD_AUDIO)
        service = NDIService.Builder().serviceName("cam").build(Host.app)
        // Registration fails with NSDRegistrationFailedException, thrown while the host runs
        // rather than from build.
        assertThrows(NSDRegistrationFailedException::class.java) { Host.run(100) }
    }

    companion object {
        /**
         * Pixels are RGBA, with -1 as the byte 255.
         */
        val RED = byteArrayOf(-1, 0, 0, -1)
        val WHITE = byteArrayOf(-1, -1, -1, -1)
        val GREEN = byteArrayOf(0, -1, 0, -1)

        /** 4x2 RGBA: the left half red, the right half white. */
        val redWhite = (RED + RED + WHITE + WHITE).let { it + it }

        /**
         * Copies before writing, so calls chain without changing the receiver; with(6, GREEN)
         * writes bytes 24 to 27.
         */
        fun ByteArray.with(pixel: Int, rgba: ByteArray) = copyOf().also { rgba.copyInto(it, pixel * 4) }

        fun greenDot(): Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }

        /** [redWhite] as a camera gives it: BT.601 video-range YUV, a padded Y plane, interleaved U/V. */
        fun redWhiteImage(): Image {
            // Each Y row holds 4 pixels plus 2 padding bytes, hence the row stride of 6. In BT.601
            // video range, 81 is red and 235 is white, and the row repeats for both lines.
            val y = intArrayOf(81, 81, 235, 235, 0, 0).let { it + it }
            // The 4:2:0 image has a single chroma row: U 90 with V 240 gives red, and 128 with 128
            // gives white.
            val uv = intArrayOf(90, 240, 128, 128)
            // U and V share one interleaved buffer. V starts one byte after U and both have pixel
            // stride 2, so U reads 90 and 128 and V reads 240 and 128.
            return YuvImage(4, 2, Plane(y, 6, 1), Plane(uv, 4, 2), Plane(uv.copyOfRange(1, 4), 4, 2))
        }
    }

    class Plane(private val bytes: IntArray, private val rowStride: Int, private val pixelStride: Int) : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        /**
         * Each call wraps a fresh copy, so every reader starts at position 0. Ints above 127
         * become negative bytes with the same bits.
         */
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(ByteArray(bytes.size) { bytes[it].toByte() })
    }

    class YuvImage(private val width: Int, private val height: Int, private vararg val planes: Plane) : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = width
        override fun getHeight() = height
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        /**
         * The planes are copied into a new array on each call.
         */
        override fun getPlanes(): Array<Plane> = arrayOf(*planes)
        override fun close() {}
    }
}
