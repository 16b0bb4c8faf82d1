package podsdk

import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.HorizontalMovement
import app.pivo.android.podsdk.model.PivoDevice
import app.pivo.android.podsdk.model.PivoDeviceCategory
import app.pivo.android.podsdk.model.PivoDeviceType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.model.callback.OnBatteryListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Host

/** Scan, connect (device handshake and serial), disconnect, manual handshake and listener registration. */
@RunWith(RobolectricTestRunner::class)
class PodConnectionTest {
    @Test
    fun scanConnectAuthenticateAndDisconnectPodX() {
        val rig = PodRig(PivoDeviceType.POD_X).connect()
        assertEquals(PivoDevice(rig.pod.name, rig.pod.address), rig.last("onDiscovered"))
        assertEquals(true, rig.pod.authenticated)
        // heard() gives one argument list per call, so a single serial callback shows up as a list
        // inside a list.
        assertEquals(listOf(listOf("PXS2KR000101")), rig.heard("onSerialNumberReceived"))
        assertEquals(PivoDeviceCategory.PivoPodX(6), rig.sdk.getDeviceInfo()!!.pivoCategory)
        assertTrue(rig.sdk.isConnected())
        rig.sdk.disconnect()
        rig.await("onConnectionFailed")
        assertTrue(Host.waitUntil { !rig.sdk.isConnected() && !rig.pod.isConnected })
    }

    @Test
    fun scanConnectPanAndStopPod() {
        val rig = PodRig(PivoDeviceType.POD).connect()
        assertEquals(true, rig.pod.authenticated)
        assertEquals("PXS2KR000100", rig.last("onSerialNumberReceived"))
        val moved = rig.after("onMovingHorizontally") { rig.sdk.moveHorizontally(HorizontalDirection.RIGHT, 90, Speed(10)) }
        // The Pod turns in steps of 4 degrees
        assertEquals(HorizontalMovement(HorizontalDirection.RIGHT, Speed(10), 88), moved)
        assertEquals(88, rig.pod.angle)
        rig.after("onStop") { rig.sdk.stop() }
    }

    @Test
    fun authenticatePodWithRightAndWrongAnswers() {
        val rig = PodRig(PivoDeviceType.POD_X).connect()
        // Passing true makes the pod refuse the handshake; false, below, succeeds, and the link
        // stays connected either way.
        rig.after("onAuthenticationFailed") { rig.sdk.authenticatePod(true) }
        assertEquals(false, rig.pod.authenticated)
        rig.after("onAuthenticated") { rig.sdk.authenticatePod(false) }
        assertEquals(true, rig.pod.authenticated)
        assertTrue(rig.sdk.isConnected())
    }

    @Test
    fun unregisteredListenerHearsNothingMore() {
        val rig = PodRig(PivoDeviceType.POD_X).connect()
        val battery = mutableListOf<Pair<String, List<Any?>>>()
        val listener = PodRig.recorder<OnBatteryListener>(battery)
        rig.sdk.registerBatteryListener(listener)
        rig.after("onBatteryReceived") { rig.sdk.requestBattery() }
        assertEquals(listOf("onBatteryReceived" to listOf<Any?>(77)), battery)
        rig.sdk.unregisterBatteryListener(listener)
        rig.pod.battery = 60
        // After unregistering, the main listener still hears 60, but the extra listener's list
        // stays at one entry.
        assertEquals(60, rig.after("onBatteryReceived") { rig.sdk.requestBattery() })
        assertEquals(1, battery.size)
        assertFalse(battery.any { it.first != "onBatteryReceived" })
    }
}
