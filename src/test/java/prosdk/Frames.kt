package prosdk

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import app.pivo.android.podsdk.model.HorizontalMovement
import app.pivo.android.podsdk.model.PivoDeviceType
import app.pivo.android.prosdk.PivoProSdk
import app.pivo.android.prosdk.TrackingEngine
import app.pivo.android.prosdk.TurnController
import app.pivo.android.prosdk.tracking.FrameMetadata
import app.pivo.android.prosdk.util.ITrackingListener
import app.pivo.android.sdk.controller.DeviceCtrl
import basicsdk.Recorder
import basicsdk.connectPod
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import standin.Host
import standin.StandInPod

/** Frames are SIZE x SIZE, from the back camera of a phone turned a quarter (ROTATION_90). */
const val SIZE = 200

/**
 * Rotation 1 is Surface.ROTATION_90.
 */
fun metadata(frontCamera: Boolean = false): FrameMetadata =
    FrameMetadata.Builder().setWidth(SIZE).setHeight(SIZE).setRotation(1).setCameraFacing(frontCamera).build()

val META = metadata()

/**
 * An NV21 frame: bright boxes on a plain dark background, placed where the user sees them (the
 * frame turned a quarter clockwise, as ROTATION_90 shows it).
 */
fun frame(vararg boxes: Rect): ByteArray {
    // 40000 luma bytes of 40, then 20000 interleaved V and U bytes of -128, which read unsigned as
    // 128, the neutral chroma.
    val nv21 = ByteArray(SIZE * SIZE * 3 / 2) { if (it < SIZE * SIZE) 40 else -128 }
    for (box in boxes) {
        // A box in the user's view maps back to rows SIZE - right until SIZE - left and columns
        // top until bottom: left 20, right 60 fills rows 140 to 179. -36 reads unsigned as 220.
        for (row in SIZE - box.right until SIZE - box.left) for (col in box.top until box.bottom) nv21[row * SIZE + col] = -36
    }
    return nv21
}

/** The same frame as a camera's YUV_420_888 image, its planes over the NV21 bytes. */
class FrameImage(private val nv21: ByteArray) : Image() {
    /**
     * Set by close, so a test can check that every image handed over was closed.
     */
    var closed = false
    private fun plane(offset: Int, length: Int, pixelStride: Int): Plane = object : Plane() {
        // Every row is SIZE bytes: 200 luma bytes, or 100 V/U pairs in the chroma planes.
        override fun getRowStride() = SIZE
        override fun getPixelStride() = pixelStride
        // slice starts the buffer at [offset]; wrap alone keeps indices counted from the array
        // start.
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(nv21, offset, length).slice()
    }
    /**
     * NV21 stores V then U, so V starts at SIZE * SIZE and U one byte later, both of pixel stride
     * 2 over the same bytes; U is one byte shorter so it ends with the array.
     */
    private val planes = arrayOf(plane(0, SIZE * SIZE, 1), plane(SIZE * SIZE + 1, SIZE * SIZE / 2 - 1, 2), plane(SIZE * SIZE, SIZE * SIZE / 2, 2))
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = SIZE
    override fun getHeight() = SIZE
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = planes
    override fun close() { closed = true }
}

/** The boxes a host's listener gets. */
class Boxes : ITrackingListener {
    val boxes = CopyOnWriteArrayList<Rect>()
    val last: Rect? get() = boxes.lastOrNull()
    /**
     * The frame size is dropped; only the box is kept.
     */
    override fun onTracking(x: Int, y: Int, width: Int, height: Int, frameWidth: Int, frameHeight: Int) {
        boxes.add(Rect(x, y, x + width, y + height))
    }
    override fun onClear() {}
}

/** A pro SDK over a connected stand-in pod. */
class Tracked(val sdk: PivoProSdk, val pod: StandInPod, val podListener: Recorder) {
    /** What PivoProSdk runs once verified: its engine, and its listener that turns the pod. */
    val engine = field("frameProcessing") as TrackingEngine
    /**
     * Private fields read by name; renaming them in PivoProSdk breaks these tests.
     */
    val turning = field("mListener") as ITrackingListener
    private fun field(name: String) = PivoProSdk::class.java.getDeclaredField(name).apply { isAccessible = true }.get(sdk)

    /** The turns the pod has reported. */
    val turns: List<HorizontalMovement> get() = podListener.calls.filter { it.first == "horizontal" }.map { it.second as HorizontalMovement }
    /**
     * Counts every stop since connecting; callers compare with a count taken before.
     */
    val stops: Int get() = podListener.calls.count { it.first == "stop" }

    /** Feeds frames until the host's listener gets [box] (the engine drops frames while it is busy). */
    fun follow(boxes: Boxes, box: Rect, feed: () -> Unit): Boolean =
        Host.waitUntil(8000) { boxes.last == box || run { feed(); Thread.sleep(20); false } }
}

/** Connects a stand-in pod of [version] through the basic SDK, then starts the pro SDK as a fresh process does. */
fun tracked(type: PivoDeviceType, version: Int = 6): Tracked {
    // Cleared so a TurnController left by an earlier test is not reused.
    TurnController.instance = null
    val podListener = Recorder()
    val pod = connectPod(type, podListener)
    // Only a version other than the pod's own is set, and the device info is asked for again until
    // the controller reports it.
    if (pod.version != version) {
        pod.version = version
        DeviceCtrl.podController.requestDeviceInfo()
        Host.waitUntil(8000) { DeviceCtrl.podController.deviceInfo?.pivoCategory?.version == version }
    }
    // Started only once the pod is connected and its version set.
    PivoProSdk.init(Host.app)
    return Tracked(PivoProSdk.getInstance(), pod, podListener)
}
