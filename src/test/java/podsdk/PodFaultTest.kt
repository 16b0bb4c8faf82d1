package podsdk

import app.pivo.android.podsdk.model.ButtonType
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.PivoDeviceType
import app.pivo.android.podsdk.model.RemoteConButton
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Host

/** The rules and branches the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class PodFaultTest {
    @Test
    fun commandsBeforeConnectingReportAFailureAndSendNothing() {
        val rig = PodRig(PivoDeviceType.POD_X)
        rig.sdk.requestBattery()
        rig.sdk.stop()
        // Each of the two commands brings its own onConnectionFailed, and the speed list falls
        // back to a single 0.
        rig.await("onConnectionFailed", 2)
        assertEquals(listOf(0), rig.sdk.getHorizontalSpeedsInSecPerRound().toList())
        assertTrue(rig.pod.commands.isEmpty())
    }

    @Test
    fun podMaxIsToldApartFromPodX() {
        val rig = PodRig(PivoDeviceType.POD_MAX).connect()
        assertEquals(PivoDeviceCategory.PivoPodMax(6), rig.sdk.getDeviceInfo()!!.pivoCategory)
        assertEquals(true, rig.pod.authenticated)
    }

    @Test
    fun aFirmwareReplyWithAnUnknownStatusIsDroppedAndTheLinkStaysInUse() {
        val rig = PodRig(PivoDeviceType.POD_X).connect()
        // The stray reply is dropped: a stop sent afterwards still gets its onStop.
        rig.pod.notifyClient(basicsdk.PodFaultTest.UNKNOWN_FIRMWARE_STATUS)
        rig.after("onStop") { rig.sdk.stop() }
    }

    @Test
    fun refusedFirmwareChunkIsSentAgainFromTheOffsetThePodNames() {
        val rig = PodRig(PivoDeviceType.POD_X).connect()
        val firmware = ByteArray(40) { (it * 3).toByte() }
        rig.pod.chunksToReject = 1
        rig.sdk.upgradeFirmware(firmware, 16)
        rig.await("onOTACompleted")
        assertArrayEquals(firmware, rig.pod.firmware.toByteArray())
    }

    @Test
    fun podRemoteButtonsUseThePodCodes() {
        val rig = PodRig(PivoDeviceType.POD).connect()
        assertEquals(RemoteConButton.Left(true), rig.after("onRemoteConEvent") { rig.pod.pressButton(0x26) })
        assertEquals(RemoteConButton.SpeedChange(true, ButtonType.BOTTOM, 20), rig.after("onRemoteConEvent") { rig.pod.pressButton(0x12) })
        // The wait checks that no extra remote events arrive: two presses give exactly two events.
        Host.run(100)
        assertEquals(2, rig.heard("onRemoteConEvent").size)
    }
}
