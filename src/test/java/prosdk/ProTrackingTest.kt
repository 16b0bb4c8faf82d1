package prosdk

import android.graphics.Rect
import app.pivo.android.podsdk.model.HorizontalDirection.LEFT
import app.pivo.android.podsdk.model.HorizontalDirection.RIGHT
import app.pivo.android.podsdk.model.PivoDeviceType
import app.pivo.android.prosdk.PivoSensitivity
import app.pivo.android.prosdk.tracking.Tracking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.Host

/**
 * The pro SDK's jobs on a stand-in pod. Unverified, PivoProSdk keeps the listener, metadata and
 * sensitivity a start is given and starts nothing; the tests then start its engine with its
 * turning listener, as it does once verified.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ProTrackingTest {
    /**
     * Builds a Rect from its left edge and size: box(20) is Rect(20, 70, 60, 130), whose centre x
     * is 40.
     */
    private fun box(left: Int, top: Int = 70, width: Int = 40, height: Int = 60) = Rect(left, top, left + width, top + height)

    @Test
    fun actionTrackingFollowsTheUserBoxAndTurnsThePodTowardsIt() {
        val t = tracked(PivoDeviceType.POD_X)
        val boxes = Boxes()
        t.sdk.startActionTracking(META, box(20), frame(box(20)), PivoSensitivity.NORMAL, boxes)
        t.engine.startActionTrackingFromBytes(META, box(20), frame(box(20)), t.turning)
        assertTrue(t.follow(boxes, box(20)) { t.engine.submitBytes(frame(box(20)), META) })
        assertTrue(Host.waitUntil(8000) { t.turns.lastOrNull()?.direction == LEFT })
        // Moves the box 20 pixels at a time from left 40 to 140, which is centres 60 to 160,
        // carrying it across the middle of the frame. The pod must end up turning RIGHT and must
        // have stopped at least once on the way.
        for (left in 40..140 step 20) {
            assertTrue(t.follow(boxes, box(left)) { t.engine.submitBytes(frame(box(left)), META) })
        }
        assertTrue(Host.waitUntil(8000) { t.turns.lastOrNull()?.direction == RIGHT && t.stops > 0 })
    }

    @Test
    fun personAndHorseThroughTheDetectorAndFacesThroughFaceDetection() {
        val t = tracked(PivoDeviceType.POD_X)
        val person = Boxes()
        t.sdk.startPersonTracking(META, frame(box(60, 40, 60, 110)), PivoSensitivity.NORMAL, person)
        t.engine.startPersonTrackingFromBytes(META, frame(box(60, 40, 60, 110)), t.turning)
        for (left in 60..100 step 20) {
            assertTrue(t.follow(person, box(left, 40, 60, 110)) { t.engine.submitBytes(frame(box(left, 40, 60, 110)), META) })
        }
        val horse = Boxes()
        t.sdk.startHorseTracking(META, frame(box(40, 60, 100, 60)), PivoSensitivity.NORMAL, horse)
        t.engine.startHorseTrackingFromBytes(META, frame(box(40, 60, 100, 60)), t.turning)
        for (left in 40..80 step 20) {
            assertTrue(t.follow(horse, box(left, 60, 100, 60)) { t.engine.submitBytes(frame(box(left, 60, 100, 60)), META) })
        }
        val face = Boxes()
        t.sdk.startFaceTracking(META, frame(box(40, 60, 80, 80)), PivoSensitivity.NORMAL, face)
        t.engine.startFaceTrackingFromBytes(META, frame(box(40, 60, 80, 80)), t.turning)
        // The face job is expected to report its start box from the start frame alone, before any
        // frame is submitted. That box's centre x of 80 gives a LEFT turn, and the moves to
        // centres 100, 120 and 140 must end in RIGHT.
        assertTrue(Host.waitUntil { face.last == box(40, 60, 80, 80) })
        assertTrue(Host.waitUntil(8000) { t.turns.lastOrNull()?.direction == LEFT })
        for (left in 60..100 step 20) {
            assertTrue(t.follow(face, box(left, 60, 80, 80)) { t.engine.submitBytes(frame(box(left, 60, 80, 80)), META) })
        }
        assertTrue(Host.waitUntil(8000) { t.turns.lastOrNull()?.direction == RIGHT })
    }

    @Test
    fun framesComeAsImagesOrAsBytes() {
        val t = tracked(PivoDeviceType.POD_X)
        val boxes = Boxes()
        // The start image is kept in images too, so the check after the loop covers it as well as
        // each submitted image: every FrameImage handed to the engine must end up closed.
        val start = FrameImage(frame(box(60)))
        t.sdk.startActionTracking(META, box(60), start, PivoSensitivity.NORMAL, boxes)
        t.engine.startActionTracking(META, box(60), start, t.turning)
        val images = mutableListOf(start)
        for (left in 60..100 step 20) {
            assertTrue(t.follow(boxes, box(left)) { t.engine.submitImage(FrameImage(frame(box(left))).also { images += it }, META) })
        }
        assertTrue(images.all { it.closed })
        // Face tracking reuses the same Boxes, so the wait is for its last box to equal the new
        // start box.
        t.sdk.startFaceTracking(META, FrameImage(frame(box(100, 60, 80, 80))), PivoSensitivity.NORMAL, boxes)
        t.engine.startFaceTracking(META, FrameImage(frame(box(100, 60, 80, 80))), t.turning)
        assertTrue(Host.waitUntil { boxes.last == box(100, 60, 80, 80) })
        assertTrue(t.follow(boxes, box(80, 60, 80, 80)) { t.engine.submitImage(FrameImage(frame(box(80, 60, 80, 80))), META) })
    }

    @Test
    fun stopTrackingStopsThePodAndSendsNoMoreTurns() {
        val t = tracked(PivoDeviceType.POD_X)
        val boxes = Boxes()
        t.sdk.startActionTracking(META, box(120), frame(box(120)), PivoSensitivity.FAST, boxes)
        t.engine.startActionTrackingFromBytes(META, box(120), frame(box(120)), t.turning)
        assertTrue(t.follow(boxes, box(120)) { t.engine.submitBytes(frame(box(120)), META) })
        assertTrue(Host.waitUntil(8000) { t.turns.isNotEmpty() })
        val stops = t.stops
        // Only the SDK is told to stop, yet the job started on t.engine must end too: five later
        // frames with the box moved to 160 bring no new box and no new turn.
        t.sdk.stopTracking()
        assertTrue(Host.waitUntil(8000) { t.stops > stops })
        val (seen, turns) = boxes.boxes.size to t.turns.size
        repeat(5) { t.engine.submitBytes(frame(box(160)), META); Host.run(100) }
        assertEquals(seen, boxes.boxes.size)
        assertEquals(turns, t.turns.size)
    }

    @Test
    fun slowerToFastGiveSlowerToFasterTurnsFromTheSpeedTableOnAV0Pod() {
        // Each list runs SLOWER, SLOW, NORMAL, FAST, so the values must fall as the sensitivity
        // rises.
        assertEquals(listOf(120, 50, 20, 10), turnSpeeds(tracked(PivoDeviceType.POD, version = 0)))
    }

    @Test
    fun slowerToFastGiveSlowerToFasterTurnsFromPulsesOnLaterPods() {
        assertEquals(listOf(68, 52, 14, 10), turnSpeeds(tracked(PivoDeviceType.POD_X)))
    }

    /** Seconds per round of the turn each sensitivity gives for a box 40 pixels right of centre. */
    private fun turnSpeeds(t: Tracked) = listOf(PivoSensitivity.SLOWER, PivoSensitivity.SLOW, PivoSensitivity.NORMAL, PivoSensitivity.FAST).map { sensitivity ->
        t.sdk.startActionTracking(META, box(120), frame(box(120)), sensitivity, Boxes())
        // Each sensitivity restarts action tracking on the same fixture, then reports one box
        // straight to the turning listener, bypassing the engine. The count taken first tells the
        // new turn apart from earlier ones.
        val turns = t.turns.size
        t.turning.onTracking(120, 70, 40, 60, SIZE, SIZE)
        assertTrue(Host.waitUntil(8000) { t.turns.size > turns })
        assertEquals(RIGHT, t.turns.last().direction)
        t.turns.last().speed.value
    }

    @Test
    fun unverifiedTrackingStartsNothing() {
        val t = tracked(PivoDeviceType.POD_X)
        // The fixture's SDK is not verified, and the engine is never started directly here, so
        // every start and frame update below goes only to the SDK.
        assertFalse(t.sdk.isVerified)
        val boxes = Boxes()
        val bytes = frame(box(120, 60, 80, 80))
        t.sdk.startActionTracking(META, box(120), bytes, PivoSensitivity.FAST, boxes)
        t.sdk.startActionTracking(META, box(120), FrameImage(bytes), PivoSensitivity.FAST, boxes)
        t.sdk.startPersonTracking(META, bytes, PivoSensitivity.FAST, boxes)
        t.sdk.startPersonTracking(META, FrameImage(bytes), PivoSensitivity.FAST, boxes)
        t.sdk.startHorseTracking(META, bytes, PivoSensitivity.FAST, boxes)
        t.sdk.startHorseTracking(META, FrameImage(bytes), PivoSensitivity.FAST, boxes)
        t.sdk.startFaceTracking(META, bytes, PivoSensitivity.FAST, boxes)
        t.sdk.startFaceTracking(META, FrameImage(bytes), PivoSensitivity.FAST, boxes)
        // Each round submits the frame both as bytes and as an image, then runs the looper for 100
        // ms. Afterwards the engine must still be at Tracking.NONE, with no boxes and no turns.
        repeat(5) {
            t.sdk.updateTrackingFrame(bytes, META)
            t.sdk.updateTrackingFrame(FrameImage(bytes), META)
            Host.run(100)
        }
        assertEquals(Tracking.NONE, t.engine.tracking)
        assertTrue(boxes.boxes.isEmpty())
        assertTrue(t.turns.isEmpty())
    }
}
