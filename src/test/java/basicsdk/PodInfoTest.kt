/*
 * Exercises a connected POD_X, and in one test a POD, through both PivoSdk and
 * DeviceCtrl.podController. Each result is checked on the Recorder listener, on the basic SDK's
 * bus and on the pod object's own state. Each test connects with connectPod first; replies arrive
 * asynchronously, so most checks await them. Several checks cover values that change on the way,
 * such as a timeout of 30 read as 3, or an LED pattern recorded as 9.
 */
package basicsdk

import app.pivo.android.basicsdk.PivoSdk
import app.pivo.android.basicsdk.events.PivoEvent
import app.pivo.android.basicsdk.util.RemoteControlMode
import app.pivo.android.podsdk.model.CurrentLED
import app.pivo.android.podsdk.model.LEDColor
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.PairingStatus
import app.pivo.android.podsdk.model.PivoDeviceType
import app.pivo.android.podsdk.model.RemoteConButton
import app.pivo.android.podsdk.model.SetLED
import app.pivo.android.podsdk.model.SoundType
import app.pivo.android.sdk.controller.DeviceCtrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Host

/** Device info, timeouts, the remote controller, LEDs and sound, firmware update and listeners on a stand-in PodX. */
@RunWith(RobolectricTestRunner::class)
class PodInfoTest {
    private val listener = Recorder()

    @Test
    fun batteryNameVersionInfoMacAndSerial() {
        val events = busEvents()
        val pod = connectPod(PivoDeviceType.POD_X, listener, events)
        val sdk = PivoSdk()
        sdk.requestBatteryLevel()
        // One battery request reaches both the listener and the bus with the same level, 77.
        await { listener.calls.contains("battery" to 77) && events.contains(PivoEvent.BatteryChanged(77)) }
        sdk.changeName("Orbit")
        await { pod.name == "Orbit" && events.contains(PivoEvent.NameChanged("Orbit")) && listener.calls.contains("name" to "Orbit") }
        // Version 6 is also reported by name, as VERSION_6.
        assertEquals(6, sdk.getVersion()!!.version)
        assertEquals("VERSION_6", sdk.getPivoVersion())
        val info = sdk.getDeviceInfo()!!
        assertEquals(pod.address, info.macAddress)
        // The device info pairs the pod's address with the serial from the handshake, and equals
        // the info the listener was given.
        assertEquals(listener.last("serial"), info.serialNumber)
        assertEquals(info, listener.last("info"))
        listener.calls.clear()
        // requestMacAddress reports the serial as well as the MAC.
        DeviceCtrl.podController.requestMacAddress()
        await { listener.has("mac") && listener.has("serial") }
        assertTrue(events.any { it is PivoEvent.MacAddress })
    }

    @Test
    fun connectionTimeoutAndKeepAlive() {
        val events = busEvents()
        val pod = connectPod(PivoDeviceType.POD_X, listener, events)
        val sdk = PivoSdk()
        sdk.setTimeoutAfterConnectionLost(60)
        // A timeout of 60 is set on the pod and reported unchanged on both channels.
        await { pod.timeout == 60 && listener.calls.contains("timeout" to 60) && events.contains(PivoEvent.Timeout(60)) }
        listener.calls.clear()
        // While keep-alive is on, battery reports arrive without any request from the test.
        sdk.keepAlive(true, CoroutineScope(Dispatchers.Default))
        await { listener.has("battery") }
        sdk.keepAlive(false, CoroutineScope(Dispatchers.Default))
    }

    @Test
    fun defaultTimeoutOnAPod() {
        val pod = connectPod(PivoDeviceType.POD, listener)
        // Setting 30 stores 3 on the pod, and both the setter and getDefaultTimeout report 3.
        DeviceCtrl.podController.setDefaultTimeout(30)
        await { listener.calls.contains("defaultTimeoutSet" to 3) }
        DeviceCtrl.podController.getDefaultTimeout()
        await { listener.calls.contains("defaultTimeout" to 3) && pod.defaultTimeout == 3 }
    }

    @Test
    fun remoteControllerButtonsAndPairing() {
        val events = busEvents()
        val pod = connectPod(PivoDeviceType.POD_X, listener, events)
        val sdk = PivoSdk()
        assertTrue(sdk.isRemoteControllerSupported())
        sdk.enableRemoteController(RemoteControlMode.ENABLED)
        await { pod.remoteOn && events.contains(PivoEvent.RemoteControllerState(RemoteControlMode.ENABLED)) }
        // Enabling the remote controller also turns bypass on; disabling it below turns bypass
        // off.
        assertTrue(sdk.isBypassOn())
        assertEquals(PivoEvent.BypassEvent(true), events.last { it is PivoEvent.BypassEvent })
        // Button code 0x11 arrives as Left(true) on the listener, and as RCLeft(1) plus a pressed
        // event on the bus.
        pod.pressButton(0x11)
        await { listener.calls.contains("button" to RemoteConButton.Left(true)) }
        await { events.contains(PivoEvent.RCLeft(1)) && events.any { it is PivoEvent.RCLeftPressed } }
        pod.pressButton(0x16, speedStep = 2)
        await { events.contains(PivoEvent.RCSpeedUp(40, 1)) }
        DeviceCtrl.podController.startPairing()
        await { pod.pairing && listener.calls.contains("pairing" to PairingStatus.STARTED) }
        DeviceCtrl.podController.cancelPairing()
        await { !pod.pairing && listener.calls.contains("pairing" to PairingStatus.CANCELLED) }
        sdk.enableRemoteController(RemoteControlMode.DISABLED)
        await { !pod.remoteOn && events.contains(PivoEvent.RemoteControllerState(RemoteControlMode.DISABLED)) }
        assertFalse(sdk.isBypassOn())
        assertEquals(PivoEvent.BypassEvent(false), events.last { it is PivoEvent.BypassEvent })
    }

    @Test
    fun ledColoursPresetsAndBeamSound() {
        val pod = connectPod(PivoDeviceType.POD_X, listener)
        val controller = DeviceCtrl.podController
        // Twelve colours cycle through entries 1 to 8 and skip entry 0: index 8 gives entry 1
        // again, and index 11 gives entry 4.
        val colors = List(12) { LEDColor.entries[it % 8 + 1] }
        controller.setLED(CurrentLED(40, colors))
        // setLED is acknowledged as SetLED(1), and getLEDColor then reads back the same brightness
        // and colours.
        await { listener.calls.contains("ledSet" to SetLED(1)) && pod.brightness == 40 }
        controller.getLEDColor()
        await { listener.calls.contains("led" to CurrentLED(40, colors)) }
        controller.runLEDPreset(LightPatternType.PatternI, 5)
        // PatternI with 5 is stored on the pod as 9 to 5 and reported back to the listener as
        // sent.
        await { pod.preset == (9 to 5) && listener.calls.contains("preset" to (LightPatternType.PatternI to 5)) }
        controller.stopLEDPreset()
        await { pod.preset == null && listener.has("presetStop") }
        controller.makeBeamSound(SoundType.SUCCESS)
        await { listener.calls.contains("sound" to SoundType.SUCCESS) }
    }

    @Test
    fun firmwareUpdateWithProgress() {
        val pod = connectPod(PivoDeviceType.POD_X, listener)
        val firmware = ByteArray(300) { it.toByte() }
        DeviceCtrl.podController.initiateOTA(firmware, 64)
        await { listener.has("otaCompleted") }
        assertTrue(listener.has("otaInitiated"))
        // With 300 bytes in chunks of 64, progress is reported after 64, 128, 192 and 256 bytes;
        // for example, 64 / 300 * 100 ≈ 21.3. The last 44 bytes end with otaCompleted and no
        // progress call.
        assertEquals(listOf(64, 128, 192, 256).map { it.toDouble() / 300 * 100 }, listener.calls.filter { it.first == "otaProgress" }.map { it.second })
        assertTrue(firmware.contentEquals(pod.firmware.toByteArray()))
    }

    @Test
    fun registerAndUnregisterEachListenerKind() {
        val pod = connectPod(PivoDeviceType.POD_X, listener)
        val controller = DeviceCtrl.podController
        // With the pod listener unregistered, four commands still reach the pod but give no
        // callbacks, even after the host runs for 300.
        controller.unregisterOnPodListener(listener)
        listener.calls.clear()
        val sent = pod.commands.size
        controller.requestBatteryLevel()
        controller.makeBeamSound(SoundType.ON)
        controller.getLEDColor()
        controller.stop()
        await { pod.commands.size == sent + 4 }
        Host.run(300)
        assertEquals(emptyList<Any>(), listener.calls)
        // Registering the battery, device-status and movement listeners together brings all four
        // callbacks back.
        controller.registerBatteryListener(listener)
        controller.registerDeviceStatusListener(listener)
        controller.registerMovementListener(listener)
        controller.requestBatteryLevel()
        controller.makeBeamSound(SoundType.ON)
        controller.getLEDColor()
        controller.stop()
        await { listener.has("battery") && listener.has("sound") && listener.has("led") && listener.has("stop") }
    }
}
