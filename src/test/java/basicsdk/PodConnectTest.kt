/*
 * Connects a pod through the shared connectPod helper, checks the results of the handshake on both
 * the Recorder listener and the basic SDK's bus, then disconnects. POD and POD_X run the same
 * steps and differ only in the device-info category expected. Further tests cover a version 9 pod
 * that is renamed while connecting, and the two outcomes of authPod.
 */
package basicsdk

import app.pivo.android.basicsdk.events.PivoEvent
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.PivoDeviceType
import app.pivo.android.sdk.controller.DeviceCtrl
import app.pivo.android.sdk.model.DeviceMainType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Scan, connect with the device-info, authentication, MAC and serial handshake, disconnect. */
@RunWith(RobolectricTestRunner::class)
class PodConnectTest {
    @Test
    fun scanConnectAndDisconnectAPod() = scanConnectAndDisconnect(PivoDeviceType.POD)

    @Test
    fun scanConnectAndDisconnectAPodX() = scanConnectAndDisconnect(PivoDeviceType.POD_X)

    private fun scanConnectAndDisconnect(type: PivoDeviceType) {
        val events = busEvents()
        val listener = Recorder()
        val pod = connectPod(type, listener, events)
        assertTrue(listener.has("discovered"))
        assertTrue(DeviceCtrl.isConnected(DeviceMainType.POD))
        assertEquals(true, pod.authenticated)
        // The MAC reported to the listener is the pod's bytes as two hex digits plus a space each.
        assertEquals(pod.mac.joinToString("") { "%02X ".format(it) }, listener.last("mac"))
        assertTrue(listener.has("serial"))
        assertTrue(events.any { it is PivoEvent.ConnectionComplete })
        val info = DeviceCtrl.podController.deviceInfo!!
        assertEquals(pod.version, info.pivoCategory.version)
        assertEquals(if (type == PivoDeviceType.POD) PivoDeviceCategory.PivoPod::class else PivoDeviceCategory.PivoPodX::class, info.pivoCategory::class)

        DeviceCtrl.disconnect(DeviceMainType.POD)
        // A disconnect is reported both as ConnectionFailure on the bus and as failed on the
        // listener.
        await { events.any { it is PivoEvent.ConnectionFailure } && listener.has("failed") }
        assertFalse(DeviceCtrl.isConnected(DeviceMainType.POD))
        await { !pod.isConnected }
    }

    @Test
    fun aVersion9PodWithALongNameIsRenamedAndStillConnects() {
        val listener = Recorder()
        val pod = connectPod(PivoDeviceType.POD, listener) { version = 9 }
        // With version 9 the pod ends up named PodPO, and the serial still arrives, so the
        // handshake ran to its end.
        assertEquals("PodPO", pod.name)
        assertTrue(listener.has("serial"))
    }

    @Test
    fun authPodSucceedsAndFails() {
        val listener = Recorder()
        val pod = connectPod(PivoDeviceType.POD_X, listener)
        // Here authPod(false) is the call that yields authenticated; authPod(true) yields
        // authenticationFailed and leaves the pod unauthenticated.
        DeviceCtrl.podController.authPod(false)
        await { listener.has("authenticated") }
        DeviceCtrl.podController.authPod(true)
        await { listener.has("authenticationFailed") }
        assertEquals(false, pod.authenticated)
    }
}
