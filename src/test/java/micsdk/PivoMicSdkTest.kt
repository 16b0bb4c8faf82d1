/*
 * Tests the PivoMicSdk singleton against a StandInMic. start powers the mic on and subscribes to
 * bus codes -1 to 11, and stop disconnects and unsubscribes, so the shared instance ends each test
 * without a link. connect dials the mic's known address and waits for ConnectionComplete. reply
 * clears the events, runs a command and waits for the first payload of the wanted type on a code.
 * Tests then compare those payloads with the mic's own fields, which hold enum values as numbers,
 * and check that frames the SDK cannot send or must ignore leave no trace.
 */
package micsdk

import app.pivo.android.micsdk.PivoMicSdk
import app.pivo.android.micsdk.events.HeadsetEvent
import app.pivo.android.micsdk.events.PivoEventBus
import app.pivo.android.micsdk.util.IPivoMicSdk
import app.pivo.android.micsdk.util.PivoMicDevice
import app.pivo.android.sdk.util.Bypass
import app.pivo.android.sdk.util.DeviceStatus
import app.pivo.android.sdk.util.EarphoneStatus
import app.pivo.android.sdk.util.LED
import app.pivo.android.sdk.util.MicMode
import app.pivo.android.sdk.util.Model
import app.pivo.android.sdk.util.Noise
import app.pivo.android.sdk.util.Sound
import app.pivo.android.sdk.util.Status
import io.reactivex.functions.Consumer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Host
import standin.StandInMic
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PivoMicSdkTest {
    /**
     * Entries pair a code with its payload, and the payload type is nullable.
     */
    private val events = CopyOnWriteArrayList<Pair<Int, Any?>>()
    private lateinit var mic: StandInMic
    private lateinit var sdk: IPivoMicSdk

    @Before
    fun start() {
        val app = Host.start()
        mic = StandInMic()
        mic.powerOn()
        // getInstance returns one shared instance, so the disconnect in stop keeps one test's link
        // from carrying over to the next.
        sdk = PivoMicSdk.getInstance(app)
        for (code in -1..11) PivoEventBus.subscribe(code, this, Consumer { events.add(code to it) })
    }

    @After
    fun stop() {
        // Disconnecting before unregistering leaves the shared SDK unlinked for the next test's
        // connect.
        sdk.disconnect()
        PivoEventBus.unregister(this)
    }

    /**
     * Connects to the mic by its known address. The SDK is a process-wide singleton, so one scanner
     * serves every test, and Android refuses a sixth scan start within 30 s: only the scan test scans.
     */
    private fun connect(device: PivoMicDevice = PivoMicDevice("Mic", mic.address)) {
        // The default device is built from the mic's address, so callers need no scan.
        sdk.connectTo(device)
        assertTrue(Host.waitUntil { events.any { it.second is HeadsetEvent.ConnectionComplete } })
    }

    /**
     * Unlike the light test's reply, no wait comes before the command.
     */
    private fun <T> reply(code: Int, type: Class<T>, command: () -> Unit): T {
        events.clear()
        command()
        assertTrue(Host.waitUntil { events.any { it.first == code && type.isInstance(it.second) } })
        return type.cast(events.first { it.first == code && type.isInstance(it.second) }.second)
    }

    @Test
    fun scanConnectDisconnectAndConnectionOnOff() {
        // No connect has happened yet in this test, so the shared SDK must report no link; this
        // rests on the previous test's teardown.
        assertFalse(sdk.isConnected())
        sdk.scan()
        assertTrue(Host.waitUntil { events.any { it.second is HeadsetEvent.Scanning } })
        val found = events.first { it.second is HeadsetEvent.Scanning }
        assertEquals(PivoEventBus.SCAN_DEVICE, found.first)
        // The scanned device equals one built from the name Mic and the mic's address, which is
        // why connect's default device reaches the same mic.
        assertEquals(PivoMicDevice("Mic", mic.address), (found.second as HeadsetEvent.Scanning).device)
        connect((found.second as HeadsetEvent.Scanning).device)
        assertTrue(sdk.isConnected())
        assertEquals("Mic", sdk.getName())
        // On API 31+, switching off parks the device without a failure event, and switching on reconnects it.
        events.clear()
        sdk.setConnectionOnOffLastDevice(false)
        assertTrue(Host.waitUntil { !sdk.isConnected() && !mic.isConnected })
        // Only the absence of CONNECTION_FAILURE is checked here, in the events gathered since the
        // clear above.
        assertFalse(events.any { it.first == PivoEventBus.CONNECTION_FAILURE })
        sdk.setConnectionOnOffLastDevice(true)
        assertTrue(Host.waitUntil { sdk.isConnected() && events.any { it.second is HeadsetEvent.ConnectionComplete } })
        sdk.disconnect()
        // A full disconnect, unlike switching off, does publish CONNECTION_FAILURE, and the name
        // reads null afterwards.
        assertTrue(Host.waitUntil { !sdk.isConnected() && events.any { it.first == PivoEventBus.CONNECTION_FAILURE } })
        assertTrue(Host.waitUntil { !mic.isConnected })
        assertNull(sdk.getName())
    }

    @Test
    fun deviceInfoStatusBatteryMacSerialAndName() {
        connect()
        val info = reply(PivoEventBus.VERSION_NOTIFICATION, HeadsetEvent.DeviceInfoReceived::class.java) { sdk.getDeviceInfo() }.version
        assertEquals(Model.PIVO_MIC, info.model)
        assertEquals(mic.version, info.version)
        // These fields map to the expected status: led 4 is BLUE, noise 1 is ENABLED, sound 2 is
        // BASS, micMode 2 is INTERNAL_MIC_ONLY, bypass 0xA1 is ON and earphones 1 is
        // PLUGGED_WITH_MIC.
        mic.led = 4; mic.noise = 1; mic.sound = 2; mic.micMode = 2; mic.bypass = 0xA1; mic.earphones = 1
        assertEquals(
            DeviceStatus(Noise.ENABLED, Sound.BASS, LED.BLUE, MicMode.INTERNAL_MIC_ONLY, EarphoneStatus.PLUGGED_WITH_MIC, Bypass.ON, "05 BF 1D 00 01 04 01 02 02 A1 01 "),
            reply(PivoEventBus.PIVO_HEADSET_STATUS, DeviceStatus::class.java) { sdk.getDeviceStatus() },
        )
        mic.battery = 42
        // The battery reply comes on PIVO_NOTIFICATION as BatteryChanged.
        assertEquals(42, reply(PivoEventBus.PIVO_NOTIFICATION, HeadsetEvent.BatteryChanged::class.java) { sdk.requestBatteryLevel() }.level)
        assertEquals("C0 FF EE 00 00 02 ", reply(PivoEventBus.MAC_ADDRESS, HeadsetEvent.MacAddress::class.java) { sdk.requestMacAddress() }.macAddress)
        assertEquals("PMC2KR000002", reply(PivoEventBus.SERIAL_NUMBER, HeadsetEvent.SerialNumber::class.java) { sdk.requestSerialNumber() }.serialNumber)
        assertEquals("Lav", reply(PivoEventBus.NAME_CHANGED, HeadsetEvent.NameChanged::class.java) { sdk.changeName("Lav") }.name)
        assertEquals("Lav", mic.name)
    }

    @Test
    fun ledNoiseSoundMicModeAndBypass() {
        connect()
        val control = PivoEventBus.CONTROL_NOTIFICATION
        assertEquals(LED.RED, reply(control, HeadsetEvent.LEDCntrlType::class.java) { sdk.switchLED(LED.RED) }.type)
        // Each switch is checked both ways: the reply on CONTROL_NOTIFICATION carries the enum,
        // and the mic stores its number. RED is stored as 6, ENABLED as 1, VOICE as 5 and
        // EXTERNAL_MIC_ONLY as 3.
        assertEquals(6, mic.led)
        assertEquals(Noise.ENABLED, reply(control, HeadsetEvent.NoiseCntrlType::class.java) { sdk.switchNoise(Noise.ENABLED) }.type)
        assertEquals(1, mic.noise)
        assertEquals(Sound.VOICE, reply(control, HeadsetEvent.SoundCntrlType::class.java) { sdk.switchSound(Sound.VOICE) }.type)
        assertEquals(5, mic.sound)
        assertEquals(MicMode.EXTERNAL_MIC_ONLY, reply(control, HeadsetEvent.MicModeCntrlType::class.java) { sdk.selectMicMode(MicMode.EXTERNAL_MIC_ONLY) }.type)
        assertEquals(3, mic.micMode)
        // Bypass replies on its own code, and Bypass.ON is stored as 0xA1.
        assertEquals(Bypass.ON, reply(PivoEventBus.PIVO_HEADSET_BYPASS, HeadsetEvent.BypassStatus::class.java) { sdk.setBypassMode(Bypass.ON) }.status)
        assertEquals(0xA1, mic.bypass)
    }

    @Test
    fun buttonPressReachesTheBus() {
        connect()
        // The press starts from the mic rather than from a command, and arrives as a MainButton on
        // SYSTEM_NOTIFICATION.
        val press = reply(PivoEventBus.SYSTEM_NOTIFICATION, HeadsetEvent.MainButton::class.java) { mic.pressButton(0x01) }
        assertTrue(press.isPressed())
    }

    @Test
    fun commandsThatCannotBeSentSendNothing() {
        // Sent before connect: the failure is reported, and the mic records no command.
        sdk.switchNoise(Noise.ENABLED)
        assertTrue(Host.waitUntil { events.any { it.first == PivoEventBus.CONNECTION_FAILURE } })
        assertTrue(mic.commands.isEmpty())
        connect()
        // An empty name writes nothing either. mic.noise still reading 0 shows that the earlier
        // switchNoise was not delivered after connecting.
        sdk.changeName("")
        Host.run(200)
        assertTrue(mic.commands.isEmpty())
        assertEquals(0, mic.noise)
    }

    @Test
    fun otherHeadsetNotificationsAndFramesNotFromTheMicController() {
        connect()
        val system = PivoEventBus.SYSTEM_NOTIFICATION
        // Button 0x11, released, arrives as a PlusButton that reports not pressed.
        assertFalse(reply(system, HeadsetEvent.PlusButton::class.java) { mic.pressButton(0x11, pressed = false) }.isPressed())
        // plugEarphones(2) is reported as PLUGGED_WITHOUT_MIC.
        assertEquals(EarphoneStatus.PLUGGED_WITHOUT_MIC, reply(system, HeadsetEvent.DeviceConnectivity::class.java) { mic.plugEarphones(2) }.status)
        val sleep = byteArrayOf(0x05, 0xBF.toByte(), 0x20, 0x10, 0x01, 0x00)
        // A raw frame written by the test itself is parsed into Status.GOING_TO_SLEEP.
        assertEquals(Status.GOING_TO_SLEEP, reply(system, HeadsetEvent.SystemStatus::class.java) { mic.notifyClient(sleep) }.status)
        // Byte 4 must mark a reply from the mic's controller, and an unknown notification kind is dropped.
        events.clear()
        mic.notifyClient(byteArrayOf(0x05, 0xBF.toByte(), 0x20, 0x00, 0x00, 0x01))
        mic.notifyClient(byteArrayOf(0x05, 0xBF.toByte(), 0x04, 0x00, 0x00, 0x32))
        mic.notifyClient(byteArrayOf(0x05, 0xBF.toByte(), 0x20, 0x00, 0x01, 0x40))
        // After 200 of host time, none of the three frames has produced an event.
        Host.run(200)
        assertTrue(events.isEmpty())
    }
}
