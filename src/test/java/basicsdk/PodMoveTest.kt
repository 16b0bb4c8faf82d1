/*
 * Drives a connected POD_X, and once a plain POD, through PivoSdk and DeviceCtrl.podController.
 * Each move is checked three ways: the StandInPod's own angle, tilt and speed fields, the calls
 * recorded by the Recorder, and for some moves the events on the basic SDK's bus. Each step sends
 * one command and then waits with await until the pod and the listener agree. Only after that does
 * the next command go out, so the commands run strictly in order.
 */
package basicsdk

import app.pivo.android.basicsdk.PivoSdk
import app.pivo.android.basicsdk.events.PivoEvent
import app.pivo.android.podsdk.model.ChangedSpeed
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.HorizontalMovement
import app.pivo.android.podsdk.model.HorizontalPosition
import app.pivo.android.podsdk.model.MixedDirection
import app.pivo.android.podsdk.model.PivoDeviceType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.SpeedUnit
import app.pivo.android.podsdk.model.VerticalDirection
import app.pivo.android.podsdk.model.VerticalPosition
import app.pivo.android.sdk.controller.DeviceCtrl
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Host

/** Pan, tilt, positions, speeds and movement notifications on a stand-in PodX. */
@RunWith(RobolectricTestRunner::class)
class PodMoveTest {
    /**
     * JUnit builds a fresh test-class instance for each test, so each test starts with an empty
     * Recorder.
     */
    private val listener = Recorder()

    @Test
    fun panByAngleAtASpeedContinuouslyAndStop() {
        val events = busEvents()
        val pod = connectPod(PivoDeviceType.POD_X, listener, events)
        val sdk = PivoSdk()
        sdk.turnRight(90)
        await { pod.angle == 90 && events.any { it is PivoEvent.Rotated } }
        // No speed was given to turnRight, so the reported movement carries Speed(10).
        assertEquals(HorizontalMovement(HorizontalDirection.RIGHT, Speed(10), 90), listener.last("horizontal"))
        sdk.turnLeft(30, 20)
        // Turning left 30 from 90 leaves the pod at 90 - 30 = 60, at the given speed of 20.
        await { pod.angle == 60 && pod.speed == 20 }
        sdk.turnRightContinuously(30)
        await { pod.speed == 30 }
        sdk.stop()
        await { listener.has("stop") }
        // The stop is checked as the exact bytes of the last frame the pod received.
        assertArrayEquals(byteArrayOf(5, 0xAF.toByte(), 5, 0x4D, 0, 1, 0, 0), pod.commands.last())
    }

    @Test
    fun aPodPansAtTheSlowSpeedsOfItsTable() {
        connectPod(PivoDeviceType.POD, listener)
        // A plain POD accepts 600 as a pan speed and reports it back unchanged in the movement.
        PivoSdk().turnRight(90, 600)
        await { listener.has("horizontal") }
        assertEquals(HorizontalMovement(HorizontalDirection.RIGHT, Speed(600), 90), listener.last("horizontal"))
    }

    @Test
    fun tiltMixedMovesAndPositions() {
        val events = busEvents()
        val pod = connectPod(PivoDeviceType.POD_X, listener, events)
        val sdk = PivoSdk()
        sdk.turnUpRemote(20)
        await { pod.tilt == 20 && events.any { it is PivoEvent.RotatedVertical } }
        // Absolute tilt commands, each paired with the tilt it should leave: down gives 60, center
        // gives 30, and up with no argument gives 0.
        val absolute = listOf<Pair<() -> Unit, Int>>({ sdk.turnDownRemote() } to 60, { sdk.turnCenterRemote() } to 30, { sdk.turnUpRemote() } to 0)
        for ((turn, degree) in absolute) {
            turn()
            // has("goToVertical") stays true once it is recorded, so from the second turn on this
            // wait is decided by the tilt alone.
            await { pod.tilt == degree && listener.has("goToVertical") }
        }
        val controller = DeviceCtrl.podController
        controller.move(MixedDirection.RIGHT_UP, Speed(10), 45, Speed(10), 15)
        // The loop leaves the pod at angle 0 and tilt 0, and from there the mixed move ends at 45
        // and 15.
        await { pod.angle == 45 && pod.tilt == 15 && listener.has("mixed") }
        controller.moveToSpecificHorizontalPosition(Speed(10), 180)
        await { pod.angle == 180 && listener.has("goToHorizontal") }
        controller.getHorizontalPosition()
        await { listener.calls.contains("horizontalPosition" to HorizontalPosition(180)) }
        controller.resetPositionHorizontally()
        // Reset brings the pan angle back to 0 but keeps the tilt of 15 from the mixed move, as
        // the vertical position check below shows.
        await { pod.angle == 0 && listener.has("reset") }
        sdk.getVerticalPosition()
        await { listener.calls.contains("verticalPosition" to VerticalPosition(15)) }
        assertTrue(events.contains(PivoEvent.RotatedVerticalPosition(VerticalPosition(15))))
    }

    @Test
    fun speedsAndMovementNotifications() {
        val pod = connectPod(PivoDeviceType.POD_X, listener)
        val sdk = PivoSdk()
        sdk.setSpeed(40)
        await { listener.calls.contains("speed" to ChangedSpeed(true, 40, SpeedUnit.SEC_PER_ROUND)) }
        DeviceCtrl.podController.setVerticalMotorSpeed(Speed(25))
        await { pod.verticalSpeed == 25 && listener.calls.contains("speed" to ChangedSpeed(false, 25)) }
        // The full speed list and the list with feedback differ in size: 64800 against 17.
        assertEquals(64800, sdk.getSupportedSpeeds().size)
        assertEquals(17, DeviceCtrl.podController.getSupportedSpeedWithFeedback().size)
        sdk.turnOnMovementNotifications()
        await { pod.notifierOn && listener.has("notification") }
        sdk.turnOffMovementNotifications()
        // No listener call is awaited here; only the pod's flag is polled, and assertFalse fails
        // if it never clears.
        Host.waitUntil { !pod.notifierOn }
        assertFalse(pod.notifierOn)
    }
}
