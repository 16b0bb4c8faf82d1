package podsdk

import app.pivo.android.podsdk.model.ChangedSpeed
import app.pivo.android.podsdk.model.GoToHorizontalPosition
import app.pivo.android.podsdk.model.GoToVerticalPosition
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.HorizontalMovement
import app.pivo.android.podsdk.model.HorizontalPosition
import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.MixedMovement
import app.pivo.android.podsdk.model.PivoDeviceType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.VerticalDirection
import app.pivo.android.podsdk.model.VerticalMovement
import app.pivo.android.podsdk.model.VerticalPosition
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Moves, stop, speeds and positions on a PodX. */
@RunWith(RobolectricTestRunner::class)
class PodMovementTest {
    @Test
    fun movesAndStop() {
        val rig = PodRig(PivoDeviceType.POD_X).connect()
        assertEquals(HorizontalMovement(HorizontalDirection.LEFT, Speed(20), 90),
            rig.after("onMovingHorizontally") { rig.sdk.moveHorizontally(HorizontalDirection.LEFT, 90, Speed(20)) })
        // A left turn of 90 from angle 0 wraps around to 270.
        assertEquals(270, rig.pod.angle)
        assertEquals(HorizontalMovement(HorizontalDirection.RIGHT, Speed(30), 0),
            rig.after("onMovingHorizontally") { rig.sdk.moveHorizontallyContinuously(HorizontalDirection.RIGHT, Speed(30)) })
        assertEquals(VerticalMovement(VerticalDirection.UP, Speed(15), 20),
            rig.after("onMovingVertically") { rig.sdk.moveVertically(VerticalDirection.UP, 20, Speed(15)) })
        assertEquals(20, rig.pod.tilt)
        assertEquals(MixedMovement(MixedDirection.RIGHT_DOWN, Speed(40), 5, Speed(50), 30),
            rig.after("onMovingOrthogonally") { rig.sdk.move(MixedDirection.RIGHT_DOWN, Speed(40), 5, Speed(50), 30) })
        // From angle 270 and tilt 20, the result 300 and 15 matches 30 degrees right and 5 down.
        // So the first amount in move() is the vertical one and the second the horizontal one.
        assertEquals(300 to 15, rig.pod.angle to rig.pod.tilt)
        rig.after("onStop") { rig.sdk.stop() }
    }

    @Test
    fun speeds() {
        val rig = PodRig(PivoDeviceType.POD_X).connect()
        // ChangedSpeed's flag is true for horizontal and false for vertical.
        assertEquals(ChangedSpeed(true, 40), rig.after("onSpeedChange") { rig.sdk.setSpeedForHorizontal(Speed(40)) })
        assertEquals(ChangedSpeed(false, 50), rig.after("onSpeedChange") { rig.sdk.setSpeedForVertical(Speed(50)) })
        assertEquals(40 to 50, rig.pod.speed to rig.pod.verticalSpeed)
        // The PodX offers every speed from 1 to 64800 seconds per round, 64800 entries in all.
        assertEquals((1..64800).toList(), rig.sdk.getHorizontalSpeedsInSecPerRound().toList())
    }

    @Test
    fun podSpeedsAndLongTurns() {
        val rig = PodRig(PivoDeviceType.POD).connect()
        // The Pod accepts both 400 and 64800 as horizontal speeds.
        assertEquals(ChangedSpeed(true, 400), rig.after("onSpeedChange") { rig.sdk.setSpeedForHorizontal(Speed(400)) })
        assertEquals(ChangedSpeed(true, 64800), rig.after("onSpeedChange") { rig.sdk.setSpeedForHorizontal(Speed(64800)) })
        // 600 degrees go out as 150 steps of 4, a degree byte of 0x96
        assertEquals(HorizontalMovement(HorizontalDirection.RIGHT, Speed(400), 600),
            rig.after("onMovingHorizontally") { rig.sdk.moveHorizontally(HorizontalDirection.RIGHT, 600, Speed(400)) })
        assertEquals(240, rig.pod.angle)
    }

    @Test
    fun positions() {
        val rig = PodRig(PivoDeviceType.POD_X).connect()
        assertEquals(GoToHorizontalPosition(Speed(10), 120),
            rig.after("onHorizontalPositionChanged") { rig.sdk.gotoHorizontalPosition(Speed(10), 120) })
        // GoToVerticalPosition holds the speed as a plain number, 12, not as a Speed.
        assertEquals(GoToVerticalPosition(12, 30),
            rig.after("onVerticalPositionChanged") { rig.sdk.goToVerticalPosition(Speed(12), 30) })
        assertEquals(HorizontalPosition(120), rig.after("onGetHorizontalPosition") { rig.sdk.getHorizontalPosition() })
        assertEquals(VerticalPosition(30), rig.after("onGetVerticalPosition") { rig.sdk.getVerticalPosition() })
        rig.after("onResetPositionHorizontally") { rig.sdk.resetPosition() }
        assertEquals(HorizontalPosition(0), rig.after("onGetHorizontalPosition") { rig.sdk.getHorizontalPosition() })
        rig.sdk.gotoHorizontalPosition(Speed(10), 45)
        // A count of 2 waits for the second onHorizontalPositionChanged, the one from the move to
        // 45, before resetting.
        rig.await("onHorizontalPositionChanged", 2)
        rig.after("onResetPositionHorizontally") { rig.sdk.resetHorizontalPosition() }
        assertEquals(0, rig.pod.angle)
    }
}
