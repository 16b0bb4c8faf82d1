/*
 * Advertises the device as an NDI source over DNS-SD and streams video and microphone audio
 * through an NDISender. The constructor sets up the RGBA video frame and registers the service.
 * The asynchronous registration callback then starts recording on a background AudioThread and
 * sets isSending, which gates every video send. Video enters through sendYUVVideoFrame or
 * sendRGBVideoFrame, can be composited with a watermark by addWaterMark using matrices cached in
 * the companion object, and leaves through sendVideoFrame. The sender is created lazily on first
 * use, pause and resume toggle sending and recording, and destroy releases everything, so a new
 * instance is needed afterwards.
 */
package app.pivo.android.ndisdk

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF
import android.media.AudioRecord
import android.media.Image
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.renderscript.RenderScript
import android.util.Log
import android.util.Size
import android.util.SizeF

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

import app.pivo.android.ndisdk.api.NDIAudioFrame
import app.pivo.android.ndisdk.api.NDIFrameFourCCType
import app.pivo.android.ndisdk.api.NDISender
import app.pivo.android.ndisdk.api.NDIVideoFrame
import app.pivo.android.ndisdk.model.Watermark
import app.pivo.android.ndisdk.util.NDIAudioRecord
import app.pivo.android.ndisdk.util.NDIConvertUtil

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.UUID

/**
 * previewSize is the coordinate space in which watermark points are given; addWaterMark scales
 * points from it into frame pixels.
 */
class NDIService(
    private var serviceName: String,
    private var clippingAudio: Boolean,
    private var previewSize: SizeF,
    private val context: Context
) {
    companion object {
        const val tag = "NDIWrapper"
        private const val NDI_SERVICE_TYPE = "_ndi._tcp"
        private const val NDI_NSD_PORT = 5960
        /**
         * The frame rate is the fraction 24000/1001, about 23.976 frames per second.
         */
        private const val FRAME_RATE_N = 24000
        private const val FRAME_RATE_D = 1001
        /**
         * These live in the companion, so the cached matrices and the angle they were built for
         * are shared by every NDIService instance.
         */
        var wmMatrix: Matrix = Matrix()
        /**
         * Any frame whose angle differs from this value rebuilds both matrices; the watermark
         * setters reset it to -1 to force that rebuild.
         */
        var lastAngle: Float = -1f
        var wmMatrix2: Matrix = Matrix()
    }

    /** NDIVideoFrame */
    private val videoFrame = NDIVideoFrame()
    /** NDISender using send processed video and audio frame */
    private var sender: NDISender? = null
    /** Record audio data using AudioRecord */
    private var audio: NDIAudioRecord? = null
    /** NDI service discovery using NsdManager */
    private var nsdManager: NsdManager? = null

    /**
     * Reader thread for the current recording; resume replaces it and destroy joins it.
     */
    private var audioThread: Thread? = null
    /**
     * Assigned by registerNsdListener before init passes it to registerService; destroy uses the
     * same listener to unregister.
     */
    private lateinit var registrationListener: NsdManager.RegistrationListener

    private val renderScript: RenderScript
    /**
     * Turned on only after recording starts in onServiceRegistered, and turned off by pause and
     * destroy; both send methods drop frames while it is false.
     */
    private var isSending = false
    private var isNsdRegistered: Boolean = false
    private var ndiInitListener: (() -> Unit)? = null
    private var ndiDestroyedListener: (() -> Unit)? = null

    private var watermark: Watermark? = null

    /**
     * Registration is asynchronous: when init returns, isNsdRegistered is still false and frames
     * are dropped until onServiceRegistered runs.
     */
    init {
        videoFrame.setFourCCType(NDIFrameFourCCType.RGBA)
        videoFrame.setFrameRate(FRAME_RATE_N, FRAME_RATE_D)

        val nsdServiceInfo = NsdServiceInfo().apply {
            serviceName = this@NDIService.serviceName
            serviceType = NDI_SERVICE_TYPE
            port = NDI_NSD_PORT
        }
        renderScript = RenderScript.create(context)

        // Must run before registerService, which reads the lateinit listener.
        registerNsdListener()
        (context.getSystemService(Context.NSD_SERVICE) as NsdManager).let {
            it.registerService(nsdServiceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener)
            nsdManager = it
        }
    }

    @SuppressLint("MissingPermission")
    private fun registerNsdListener() {
        registrationListener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                // NSD may rename the service to resolve a name conflict. Storing the granted name
                // here means the lazily created sender uses it, because sends cannot start before
                // isSending is set below.
                serviceName = serviceInfo.serviceName
                isNsdRegistered = true
                try {
                    audio = NDIAudioRecord(context).apply {
                        startRecording()
                        audioThread = Thread(AudioThread(this))
                        audioThread?.start()
                    }.also { isSending = true }
                } catch (e: Exception) {
                    // A missing RECORD_AUDIO permission surfaces as SecurityException and is
                    // rethrown as a registration failure; isSending stays false in that case.
                    if (e is SecurityException) {
                        throw NSDRegistrationFailedException(
                            "permission error. Manifest.permission.RECORD_AUDIO is required."
                        )
                    } else {
                        throw e
                    }
                }
                // Runs inside the registration callback, after recording has started.
                ndiInitListener?.invoke()
                Log.i(tag, "onServiceRegistered $serviceInfo")
            }

            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                isNsdRegistered = false
                // This runs on the NsdManager callback thread, where the code that constructed the
                // service cannot catch an exception, so the failure is logged.
                Log.e(tag, "##onRegistrationFailed. error code : $errorCode")
            }

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
                isNsdRegistered = false
                Log.i(tag, "onServiceUnregistered $serviceInfo")
            }

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                // Unlike onRegistrationFailed, this failure throws from the callback instead of
                // logging.
                throw NSDUnregistrationFailedException("onUnregistrationFailed. error code : $errorCode")
            }
        }
    }

    /**
     * Uses serviceName, which onServiceRegistered may have replaced; sendVideoFrame depends on
     * callers having run this first.
     */
    private fun setSender() {
        sender = NDISender(serviceName, null, false, clippingAudio)
    }

    /**
     * A frame of another size still overrides this, because sendVideoFrame resets the resolution
     * to each frame's width and height.
     */
    fun setResolution(size: Size) {
        videoFrame.setResolution(size.width, size.height)
    }

    /**
     * Resetting lastAngle makes the next watermarked frame rebuild wmMatrix2 with the new
     * position; with no watermark set, only the reset happens.
     */
    fun setWatermarkPoint(point: PointF) {
        watermark?.point = point
        lastAngle = -1f
    }

    /**
     * A drawableId of 0 leaves the current watermark untouched and still returns true; false means
     * the resource could not be loaded.
     */
    fun setFrameWatermark(drawableId: Int, point: PointF): Boolean {
        if (drawableId != 0) {
            val drawable = ContextCompat.getDrawable(context, drawableId) ?: return false
            watermark = Watermark(drawable.toBitmap(), point)
            lastAngle = -1f
        }
        return true
    }

    /**
     * @param bitmap [Bitmap] watermark image.
     */
    fun setFrameWatermark(bitmap: Bitmap, point: PointF): Boolean {
        watermark = Watermark(bitmap, point)
        lastAngle = -1f
        return true
    }

    /**
     * Send YUV frame to NDI Network.
     *
     * @param [image] image is [Image] with YUV format.
     * @param [channelCount] channelCount is number of use channels.
     * @param [width], [height] these are actual [videoFrame] resolution.
     * @param [angle] working only when add a watermark to image.
     *  And when working this [angle] to use watermark rotate angle.
     */
    fun sendYUVVideoFrame(
        image: Image,
        channelCount: Int = 4,
        width: Int,
        height: Int,
        angle: Float
    ) {
        // A paused or not yet registered service drops the frame here, before the nsdManager check
        // can throw.
        if (!isSending) return
        if (nsdManager == null) {
            throw NSDRegistrationFailedException("NSD is not registered.")
        }
        if (sender == null) setSender()
        if (watermark == null) {
            // Without a watermark, the converted buffer is sent as is. With one, the frame goes
            // through a Bitmap so that it can be drawn on, and angle rotates the frame inside the
            // output.
            NDIConvertUtil.convertYUVtoRGB(renderScript, image)
                .let { sendVideoFrame(it, channelCount, width, height) }
        } else {
            val bitmap = NDIConvertUtil.convertYUVtoRGBBitmap(renderScript, image)
            val byteBuffer = addWaterMark(bitmap, width, height, angle)
            sendVideoFrame(byteBuffer, channelCount, width, height)
        }
    }

    /**
     * Send RGB frame to NDI Network.
     *
     * @param [buffer] [buffer] is [ByteBuffer] with RGB format.
     * @param [channelCount] channelCount is number of use channels.
     * @param [width], [height] these are actual [videoFrame] resolution.
     */
    fun sendRGBVideoFrame(
        buffer: ByteBuffer,
        channelCount: Int,
        width: Int,
        height: Int
    ) {
        if (!isSending) return
        if (nsdManager == null) {
            throw NSDRegistrationFailedException("NSD is not registered.")
        }
        if (sender == null) setSender()
        if (watermark == null) {
            sendVideoFrame(buffer, channelCount, width, height)
        } else {
            val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // copyPixelsFromBuffer reads from the current position, so rewinding lets an already
            // read buffer be copied. It needs width*height*4 bytes, which is 3,686,400 for
            // 1280x720.
            buffer.rewind()
            frame.copyPixelsFromBuffer(buffer)
            // No angle is passed, so 0 is used; alternating with YUV frames at another angle
            // rebuilds the shared matrices each time.
            val watermarkedBuffer = addWaterMark(frame, width, height)
            sendVideoFrame(watermarkedBuffer, channelCount, width, height)
        }
    }

    /**
     * Send NDI video frame and Clear the byteBuffer.
     *
     * [width], [height] are actual [videoFrame] resolution.
     */
    private fun sendVideoFrame(
        byteBuffer: ByteBuffer,
        channelCount: Int = 4,
        width: Int,
        height: Int
    ) {
        // The resolution is reset only when it changes.
        if (videoFrame.xResolution != width || videoFrame.yResolution != height) {
            videoFrame.setResolution(width, height)
        }
        videoFrame.data = byteBuffer
        sender!!.sendVideoFrame(videoFrame)
        // clear resets position and limit but does not zero the data.
        byteBuffer.clear()
    }

    /**
     * Draw a watermark on the video [frame].
     *
     * @param [frame] frame is a Bitmap,
     * frame will be [recycle] when it completes add a watermark.
     * @param [angle] working only when add a watermark to image.
     * And when working this [angle] to use watermark rotate angle.
     * Return [ByteBuffer] that added with watermark.
     */
    private fun addWaterMark(
        frame: Bitmap,
        width: Int,
        height: Int,
        angle: Float = 0f
    ): ByteBuffer {
        // Sized from the input frame; result is copied into it below. For ARGB_8888 at 1280x720,
        // 5120 row bytes times 720 rows gives 3,686,400 bytes.
        val resBuffer = ByteBuffer.allocateDirect(frame.height * frame.rowBytes)
        val frameRatio = SizeF(
            width / previewSize.width,
            height / previewSize.height
        )
        // draw point from on preview to the point on Image surface.
        val ratio = if (frameRatio.width < frameRatio.height) {
            frameRatio.width
        } else frameRatio.height
        val wmSpacePoint = PointF(
            ratio * watermark!!.point.x,
            ratio * watermark!!.point.y
        )
        val result = Bitmap.createBitmap(
            width,
            height,
            frame.config!!
        )
        Canvas(result).also { canvas ->
            if (lastAngle != angle) {
                lastAngle = angle

                val halfX = width.toFloat() / 2
                val halfY = height.toFloat() / 2

                wmMatrix.reset()
                wmMatrix2.reset()
                // For any angle other than 0 or 180, the source is treated as having width and
                // height swapped. With width 1280, height 720 and angle 90, the source centre
                // (360, 640) moves to the origin, rotates there and lands on the result centre
                // (640, 360).
                if (angle != 180f && angle != 0f) {
                    // height<->width
                    wmMatrix.postTranslate(
                        -halfY,
                        -halfX,
                    )
                    wmMatrix.postRotate(angle, 0f, 0f)
                    wmMatrix.postTranslate(
                        halfX,
                        halfY,
                    )
                } else {
                    // At 0 or 180 the frame turns about its own centre; at 0 the two translations
                    // cancel and the frame is drawn unchanged.
                    wmMatrix.postTranslate(
                        -halfX,
                        -halfY,
                    )
                    wmMatrix.postRotate(angle, 0f, 0f)
                    wmMatrix.postTranslate(
                        halfX,
                        halfY,
                    )
                }
                // Each factor reduces to ratio, so the watermark is scaled uniformly and then
                // moved to wmSpacePoint; it is not rotated with the frame.
                wmMatrix2.postScale(
                    ratio * watermark!!.bitmap.width / watermark!!.bitmap.width,
                    ratio * watermark!!.bitmap.height / watermark!!.bitmap.height
                )
                wmMatrix2.postTranslate(
                    wmSpacePoint.x,
                    wmSpacePoint.y
                )
            }
            // The frame is drawn first through wmMatrix, so the watermark drawn next through
            // wmMatrix2 sits on top.
            canvas.setMatrix(wmMatrix)
            canvas.drawBitmap(
                frame,
                0f,
                0f,
                null
            )
            canvas.setMatrix(wmMatrix2)
            canvas.drawBitmap(
                watermark!!.bitmap,
                0f,
                0f,
                null
            )
            result.copyPixelsToBuffer(resBuffer)
            // The input bitmap is recycled here, so callers must not use it after this call.
            frame.recycle()
        }
        return resBuffer
    }

    fun resume() {
        isSending = true
        // Starts a new reader thread unless audio is already recording. A thread from an earlier
        // resume only ends once the recording state leaves RECORDING.
        audio?.let {
            if (it.recordingState == AudioRecord.RECORDSTATE_RECORDING) return@let
            it.startRecording()
            audioThread = Thread(AudioThread(it))
            audioThread?.start()
        }
    }

    fun pause() {
        // Stopping the recorder ends the AudioThread loop, whose condition checks recordingState.
        isSending = false
        audio?.stop()
    }

    /**
     * Destroy all operated resources.
     * If need to use NDIService, must construct again.
     */
    fun destroy() {
        try {
            // unregisterService throws IllegalArgumentException when the listener is not
            // registered, such as after a failed registration; that case is only logged.
            nsdManager?.unregisterService(registrationListener)
        } catch (e: IllegalArgumentException) {
            Log.i(tag, "nsdManager service is not registered. ")
        }

        watermark?.bitmap?.recycle()
        watermark = null

        // Stop comes first so the reader loop exits. The join then ensures the thread can no
        // longer send before the frame and sender are closed below.
        audio?.stop()
        audioThread?.join()
        videoFrame.close()

        nsdManager = null
        isSending = false
        sender?.close()
        sender = null
        // Once RenderScript is destroyed, YUV conversion cannot run on this instance again.
        renderScript.destroy()
        isNsdRegistered = false
        // Runs on the calling thread, after all resources have been released.
        ndiDestroyedListener?.invoke()
    }

    /** read AudioRecord buffers and send audio buffers to NDI*/
    inner class AudioThread(private val audio: NDIAudioRecord) : Runnable {
        override fun run() {
            // Creating the sender here covers audio starting before any video frame has been sent.
            if (nsdManager == null) {
                throw NSDRegistrationFailedException("NSD is not registered.")
            }
            if (sender == null) setSender()
            while (audio.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                // A new array sized to bufferSizeInFrames is allocated on each pass. A negative
                // result skips the data, while 0 still sends a frame with zero samples.
                val float = FloatArray(audio.bufferSizeInFrames)
                val result = audio.read(float, 0, float.size, AudioRecord.READ_BLOCKING)
                if (result > -1) {
                    val floatBuffer = FloatBuffer.wrap(float)
                    // Floats are copied into a little-endian direct buffer of 4 bytes per float,
                    // so 1024 frames give 4096 bytes even when result is smaller.
                    val buffer =
                        ByteBuffer.allocateDirect(floatBuffer.capacity() * Float.SIZE_BYTES)
                    buffer.order(ByteOrder.LITTLE_ENDIAN)
                    buffer.asFloatBuffer().put(floatBuffer)
                    // The format is fixed here at 16000 Hz mono; samples and the channel stride
                    // both take the count actually read.
                    val audioFrame = NDIAudioFrame().apply {
                        sampleRate = 16000
                        channels = 1
                        samples = result
                        setChannelStride(result)
                        data = buffer
                    }
                    sender?.sendAudioFrame(audioFrame)
                    // Each frame is closed right after sending, and its buffer is not reused.
                    audioFrame.close()
                }
            }
        }
    }

    fun isNsdRegistered() = isNsdRegistered

    /**
     * When NDI Fully initialized, [listener] will run.
     */
    fun setOnNDIInitialized(listener: () -> Unit) {
        // The listener is invoked only inside onServiceRegistered, so setting it after
        // registration completes means it never runs.
        ndiInitListener = listener
    }

    /**
     * When NDI fully destroyed, [listener] will run.
     */
    fun setOnNDIDestroyed(listener: () -> Unit) {
        // Invoked at the end of destroy.
        ndiDestroyedListener = listener
    }

    /**
     * Each Builder gets a random UUID in its default name, so unnamed services differ. previewSize
     * defaults to 0x0, so set it before using a watermark.
     */
    data class Builder(
        private var serviceName: String = "NDI_ANDROID_${UUID.randomUUID()}",
        private var previewSize: SizeF = SizeF(0f, 0f),
        private var clippingAudio: Boolean = false
    ) {
        fun serviceName(serviceName: String) = apply {
            this.serviceName = serviceName
        }

        fun clippingAudio(clippingAudio: Boolean) = apply {
            this.clippingAudio = clippingAudio
        }

        fun previewSize(size: SizeF) = apply {
            previewSize = size
        }

        /**
         * Constructing the service registers it immediately, so calling build starts NSD
         * registration.
         */
        fun build(
            context: Context
        ) = NDIService(
            serviceName,
            clippingAudio,
            previewSize,
            context
        )
    }
}
