/*
 * Scans by device type through DeviceCtrl, then connects, checks and disconnects a light and a mic
 * together. Each found device arrives on the bus of its own SDK, so the light and mic recorders
 * show which scan reached which bus. Each scan is cancelled before the next starts.
 */
package basicsdk

import app.pivo.android.lightsdk.events.PivoEvent as LightEvent
import app.pivo.android.micsdk.events.HeadsetEvent
import app.pivo.android.sdk.controller.DeviceCtrl
import app.pivo.android.sdk.model.DeviceMainType
import app.pivo.android.sdk.model.PivoDevice
import app.pivo.android.sdk.model.PivoType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInLight
import standin.StandInMic

/** Scan by type, connect, isConnected and disconnect for the light and the mic through DeviceCtrl. */
@RunWith(RobolectricTestRunner::class)
class LightMicConnectTest {
    @Test
    fun scanConnectAndDisconnectALightAndAMic() {
        startSdk()
        val light = StandInLight().also { it.powerOn() }
        val mic = StandInMic().also { it.powerOn() }
        val lights = lightEvents()
        val mics = micEvents()

        DeviceCtrl.scan(DeviceMainType.LIGHT)
        val foundLight = lights.awaitEvent<PivoDevice>(2)
        DeviceCtrl.cancelScan()
        assertEquals(light.address to PivoType.LIGHT, foundLight.macAddress to foundLight.pivoType)
        // A light-only scan puts nothing on the mic bus.
        assertTrue(mics.isEmpty())

        DeviceCtrl.scan(DeviceMainType.MIC)
        val foundMic = mics.awaitEvent<PivoDevice>(2)
        DeviceCtrl.cancelScan()
        assertEquals(mic.address to PivoType.MIC, foundMic.macAddress to foundMic.pivoType)

        // Cleared so that the ANY scan must produce a fresh find on both buses.
        lights.clear()
        mics.clear()
        DeviceCtrl.scan(DeviceMainType.ANY)
        lights.awaitEvent<PivoDevice>(2)
        mics.awaitEvent<PivoDevice>(2)
        DeviceCtrl.cancelScan()

        DeviceCtrl.connectTo(foundLight)
        DeviceCtrl.connectTo(foundMic)
        lights.awaitEvent<LightEvent.ConnectionComplete>(0)
        mics.awaitEvent<HeadsetEvent.ConnectionComplete>(0)
        // Connection state is kept per main type; no pod was connected, so POD stays false.
        assertTrue(DeviceCtrl.isConnected(DeviceMainType.LIGHT) && DeviceCtrl.isConnected(DeviceMainType.MIC))
        assertFalse(DeviceCtrl.isConnected(DeviceMainType.POD))
        assertEquals("Light", DeviceCtrl.lightController.name)
        assertEquals("Mic", DeviceCtrl.micController.getName())

        DeviceCtrl.disconnect(DeviceMainType.LIGHT)
        // Disconnecting one type reports failure on that bus only, and the mic stays connected.
        lights.awaitEvent<LightEvent.ConnectionFailure>(1)
        assertFalse(DeviceCtrl.isConnected(DeviceMainType.LIGHT))
        assertTrue(DeviceCtrl.isConnected(DeviceMainType.MIC))
        DeviceCtrl.disconnect(DeviceMainType.MIC)
        mics.awaitEvent<HeadsetEvent.ConnectionFailure>(1)
        assertFalse(DeviceCtrl.isConnected(DeviceMainType.MIC))
        // The devices' own side may lag behind the SDK's state, so this waits rather than asserts.
        await { !light.isConnected && !mic.isConnected }
    }
}
