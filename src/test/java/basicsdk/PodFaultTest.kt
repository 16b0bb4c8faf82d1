/*
 * Checks how the pod controller behaves at its edges: commands with no connection, a POD_MAX with
 * its own frames, a firmware reply it cannot place, and a refused firmware chunk. After
 * connecting, tests prove the link still works by awaiting a battery reply. JUnit makes a new
 * instance for each test, so each test gets a fresh Recorder.
 */
package basicsdk

import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.PivoDeviceType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.VerticalDirection
import app.pivo.android.sdk.controller.DeviceCtrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Host

/** The rules the pod jobs rest on: commands need a connection, each type's frames, chunk resends. */
@RunWith(RobolectricTestRunner::class)
class PodFaultTest {
    private val listener = Recorder()

    @Test
    fun commandsBeforeConnectingReportAFailedConnection() {
        startSdk()
        val controller = DeviceCtrl.podController
        controller.registerConnectivityListener(listener)
        controller.requestBatteryLevel()
        controller.stop()
        // Each command without a connection reports exactly one failed call, in order.
        assertEquals(listOf("failed", "failed"), listener.calls.map { it.first })
    }

    @Test
    fun aPodMaxGetsItsOwnFramesAndNoTilt() {
        val pod = connectPod(PivoDeviceType.POD_MAX, listener)
        assertTrue(DeviceCtrl.podController.deviceInfo!!.pivoCategory is PivoDeviceCategory.PivoPodMax)
        DeviceCtrl.podController.moveVertically(VerticalDirection.UP, Speed(10), 20)
        // The battery reply that follows shows the frame was dropped without blocking later
        // commands.
        pod.notifyClient(UNKNOWN_FIRMWARE_STATUS)
        DeviceCtrl.podController.requestBatteryLevel()
        await { listener.has("battery") }
        // No frame with 4D 30 at offsets 3 and 4 was written, and the tilt stays 0, so the
        // vertical move reached the POD_MAX as nothing.
        assertTrue(pod.commands.none { it.size > 4 && it[3] == 0x4D.toByte() && it[4] == 0x30.toByte() })
        assertEquals(0, pod.tilt)
    }

    @Test
    fun aFirmwareReplyWithAnUnknownStatusIsDroppedAndTheLinkStaysInUse() {
        val pod = connectPod(PivoDeviceType.POD_X, listener)
        pod.notifyClient(UNKNOWN_FIRMWARE_STATUS)
        DeviceCtrl.podController.requestBatteryLevel()
        await { listener.has("battery") }
    }

    @Test
    fun aRefusedFirmwareChunkIsSentAgain() {
        val pod = connectPod(PivoDeviceType.POD_X, listener)
        pod.chunksToReject = 1
        // At a chunk size of 64, the 200 bytes go out as 64, 64, 64 and 8. One chunk is refused
        // and must be resent for the bytes to match.
        val firmware = ByteArray(200) { (it * 7).toByte() }
        DeviceCtrl.podController.initiateOTA(firmware, 64)
        await { listener.has("otaCompleted") }
        // Lets any writes after otaCompleted land before the firmware is compared.
        Host.run(200)
        assertTrue(firmware.contentEquals(pod.firmware.toByteArray()))
    }

    companion object {
        /** A firmware progress frame (55 8A) whose status byte is none of AB, AC, AD or AF. */
        val UNKNOWN_FIRMWARE_STATUS = byteArrayOf(5, 0xAF.toByte(), 8, 0x55, 0x8A.toByte(), 1, 0, 0, 0, 0, 0)
    }
}
