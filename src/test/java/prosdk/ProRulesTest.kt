/*
 * Checks the tracking rules on a pod X fixture and on a bare engine. One test reports single box
 * positions straight to the turning listener, under different frame rotations and sensitivities,
 * and reads whether the pod turns or stops. The other draws shapes into frames for the detector
 * and checks which of them come back as boxes.
 */
package prosdk

import android.graphics.Rect
import app.pivo.android.podsdk.model.HorizontalDirection.LEFT
import app.pivo.android.podsdk.model.HorizontalDirection.RIGHT
import app.pivo.android.podsdk.model.PivoDeviceType
import app.pivo.android.prosdk.PivoSensitivity
import app.pivo.android.prosdk.TrackingEngine
import app.pivo.android.prosdk.tracking.FrameMetadata
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.Host

/** The rules the tracking jobs rest on: when a box turns the pod which way, and which detections count. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ProRulesTest {
    @Test
    fun turnsFollowTheRotationAndStopInTheDeadZoneOrWithoutSensitivity() {
        val t = tracked(PivoDeviceType.POD_X)
        // Restarts action tracking with the given metadata and sensitivity, then reports a box
        // whose left is centre - 20 and whose width is 40, so its middle sits at centre. It
        // returns "stop" when a stop arrives within 8 seconds, and otherwise the direction of the
        // newest turn. When both arrive, the stop wins.
        fun turn(metadata: FrameMetadata, sensitivity: PivoSensitivity, centre: Int): String {
            t.sdk.startActionTracking(metadata, Rect(0, 0, 40, 60), frame(), sensitivity, Boxes())
            // These counts are taken before the report, so the comparison sees only what this one
            // call caused.
            val (turns, stops) = t.turns.size to t.stops
            t.turning.onTracking(centre - 20, 70, 40, 60, SIZE, SIZE)
            assertTrue(Host.waitUntil(8000) { t.turns.size > turns || t.stops > stops })
            return if (t.stops > stops) "stop" else t.turns.last().direction.name
        }
        val upsideDown = FrameMetadata.Builder().setWidth(SIZE).setHeight(SIZE).setRotation(3).build()
        val portrait = FrameMetadata.Builder().setWidth(SIZE).setHeight(SIZE).setRotation(0).build()
        assertEquals(RIGHT.name, turn(portrait, PivoSensitivity.NORMAL, 160))
        assertEquals(LEFT.name, turn(portrait, PivoSensitivity.NORMAL, 40))
        assertEquals(RIGHT.name, turn(META, PivoSensitivity.NORMAL, 160))
        assertEquals(LEFT.name, turn(META, PivoSensitivity.NORMAL, 40))
        // Rotation 3 reverses the turn for the same box: centre 160 gives RIGHT in portrait and
        // with META, but LEFT here.
        assertEquals(LEFT.name, turn(upsideDown, PivoSensitivity.NORMAL, 160))
        // Centre 108 gives a stop instead of a turn. NONE sensitivity gives a stop even at 160,
        // where NORMAL turns right.
        assertEquals("stop", turn(META, PivoSensitivity.NORMAL, 108))
        assertEquals("stop", turn(META, PivoSensitivity.NONE, 160))
    }

    @Test
    fun theDetectorKeepsOnlyTheTrackedLabelAtItsScore() {
        val engine = TrackingEngine.EngineBuilder().withContext(Host.start()).build()
        // Two boxes make one region that fills half its box: a score of 0.5.
        val sparseTall = arrayOf(Rect(60, 10, 120, 50), Rect(60, 130, 120, 170))
        val sparseWide = arrayOf(Rect(10, 60, 50, 120), Rect(130, 60, 170, 120))
        val wide = Rect(40, 60, 140, 120)
        // Starts one tracking job, then submits a frame of the shapes about every 40 ms until a
        // box arrives or 3 seconds pass. The run block is reached only while no box has come, and
        // it always answers false, so the wait carries on.
        fun boxes(start: (Boxes) -> Unit, vararg shape: Rect): List<Rect> {
            val boxes = Boxes()
            start(boxes)
            Host.waitUntil(3000) { boxes.boxes.isNotEmpty() || run { engine.submitBytes(frame(*shape), META); Thread.sleep(40); false } }
            return boxes.boxes
        }
        // The solid 100 by 60 box and the half-filled tall region both give no person box. The
        // half-filled wide region comes back as one horse box spanning both parts, from left 10 to
        // right 170.
        assertEquals(emptyList<Rect>(), boxes({ engine.startPersonTrackingFromBytes(META, frame(wide), it) }, wide))
        assertEquals(emptyList<Rect>(), boxes({ engine.startPersonTrackingFromBytes(META, frame(*sparseTall), it) }, *sparseTall))
        assertEquals(Rect(10, 60, 170, 120), boxes({ engine.startHorseTrackingFromBytes(META, frame(*sparseWide), it) }, *sparseWide).last())
    }
}
