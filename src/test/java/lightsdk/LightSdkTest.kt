/*
 * Tests the light SDK against a StandInLight. Each test starts the Host application, powers the
 * light on, initialises LightSdk and subscribes to every bus code from -1 to 6, storing each
 * payload with its code. connect scans and connects to the first LightDevice found, and reply
 * sends one command and waits for its typed payload. Most checks then compare that payload with
 * the light's own recorded state. The last two tests check that refused values, and commands sent
 * without a link, write no command to the light.
 */
package lightsdk

import app.pivo.android.lightsdk.LightSdk
import app.pivo.android.lightsdk.events.LightModel
import app.pivo.android.lightsdk.events.PivoEvent
import app.pivo.android.lightsdk.events.PivoEventBus
import app.pivo.android.lightsdk.model.Battery
import app.pivo.android.lightsdk.model.Brightness
import app.pivo.android.lightsdk.model.DeviceInfo
import app.pivo.android.lightsdk.model.Flash
import app.pivo.android.lightsdk.model.LightDevice
import app.pivo.android.lightsdk.model.LightOff
import app.pivo.android.lightsdk.model.LightOn
import app.pivo.android.lightsdk.model.LightPattern
import app.pivo.android.lightsdk.model.LightPreset
import app.pivo.android.lightsdk.model.MacAddress
import app.pivo.android.lightsdk.model.Name
import app.pivo.android.lightsdk.model.SerialNumber
import app.pivo.android.lightsdk.model.SmoothDim
import app.pivo.android.lightsdk.model.StopPreset
import io.reactivex.functions.Consumer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Host
import standin.StandInLight
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class LightSdkTest {
    /**
     * Payloads with the code they arrived on, filled by the bus consumers and read and cleared by
     * the tests.
     */
    private val events = CopyOnWriteArrayList<Pair<Int, Any>>()
    private lateinit var light: StandInLight
    private lateinit var sdk: LightSdk

    @Before
    fun start() {
        val app = Host.start()
        light = StandInLight()
        light.powerOn()
        // The light is powered on before init, so it is already present for the first scan.
        LightSdk.init(app)
        sdk = LightSdk.getInstance()
        // The test instance is the subscriber key, which stop uses to unregister every code at
        // once.
        for (code in -1..6) PivoEventBus.subscribe(code, this, Consumer { events.add(code to it) })
    }

    @After
    fun stop() = PivoEventBus.unregister(this)

    private fun connect() {
        sdk.scan()
        assertTrue(Host.waitUntil { events.any { it.second is LightDevice } })
        // Connects to the first device reported, which the wait above has asserted exists.
        sdk.connectTo(events.first { it.second is LightDevice }.second as LightDevice)
        assertTrue(Host.waitUntil { events.any { it.second is PivoEvent.ConnectionComplete } })
    }

    /** Sends one command (writes within 120 ms of the last are dropped, so it waits first) and waits for its event. */
    private fun <T> reply(code: Int, type: Class<T>, command: () -> Unit): T {
        // Running the host for 400 first keeps this write clear of the 120 ms window.
        Host.run(400)
        events.clear()
        command()
        assertTrue(Host.waitUntil { events.any { it.first == code && type.isInstance(it.second) } })
        // Returns the first matching payload after the clear, unlike awaitEvent, which returns the
        // last.
        return type.cast(events.first { it.first == code && type.isInstance(it.second) }.second)
    }

    @Test
    fun scanConnectAndDisconnect() {
        assertFalse(sdk.isConnected())
        connect()
        val found = events.first { it.second is LightDevice }
        assertEquals(PivoEventBus.SCAN_DEVICE, found.first)
        // The reported device's MAC address matches the address the light was built with.
        assertEquals(light.address, (found.second as LightDevice).macAddress)
        assertTrue(sdk.isConnected())
        assertEquals("Light", sdk.getName())
        sdk.disconnect()
        // Disconnecting is reported on the bus as ConnectionFailure. The light's own link flag is
        // then waited for separately.
        assertTrue(Host.waitUntil { !sdk.isConnected() && events.any { it.second is PivoEvent.ConnectionFailure } })
        assertTrue(Host.waitUntil { !light.isConnected })
    }

    @Test
    fun deviceProfileRepliesCarryTheLightsValues() {
        connect()
        val info = reply(PivoEventBus.DEVICE_PROFILE, DeviceInfo::class.java) { sdk.getDeviceInfo() }
        assertEquals(LightModel.PIVO_LIGHT, info.model)
        assertEquals(light.version, info.version)
        // The battery is set on the light before the request, so the reply must carry 42.
        light.battery = 42
        assertEquals(Battery(42), reply(PivoEventBus.BATTERY_LEVEL, Battery::class.java) { sdk.requestBatteryLevel() })
        assertEquals(MacAddress("C0 FF EE 00 00 01 "), reply(PivoEventBus.DEVICE_PROFILE, MacAddress::class.java) { sdk.requestMacAddress() })
        assertEquals(SerialNumber("PLT2KR000001"), reply(PivoEventBus.DEVICE_PROFILE, SerialNumber::class.java) { sdk.requestSerialNumber() })
        // Renaming replies on NAME_CHANGED and also changes the name stored in the light.
        assertEquals(Name("Lamp"), reply(PivoEventBus.NAME_CHANGED, Name::class.java) { sdk.changeName("Lamp") })
        assertEquals("Lamp", light.name)
    }

    @Test
    fun lightOnOffDimFlashAndBrightness() {
        connect()
        // Each LIGHT_CONTROL reply echoes the values sent, so Brightness(60, 40) comes back as
        // LightOn(60, 40).
        assertEquals(LightOn(60, 40), reply(PivoEventBus.LIGHT_CONTROL, LightOn::class.java) { sdk.turnOnLight(Brightness(60, 40)) })
        assertEquals(Brightness(60, 40), reply(PivoEventBus.LIGHT_CONTROL, Brightness::class.java) { sdk.getBrightnessLevel() })
        assertEquals(SmoothDim(10, 5), reply(PivoEventBus.LIGHT_CONTROL, SmoothDim::class.java) { sdk.dimSmoothly(Brightness(10, 5)) })
        assertEquals(Flash(100, 100), reply(PivoEventBus.LIGHT_CONTROL, Flash::class.java) { sdk.flash1X(Brightness(100, 100)) })
        assertEquals(LightOff, reply(PivoEventBus.LIGHT_CONTROL, LightOff::class.java) { sdk.turnOffLight() })
        // Turning off clears the light's on flag, and a later brightness query reads 0 and 0.
        assertFalse(light.on)
        assertEquals(Brightness(0, 0), reply(PivoEventBus.LIGHT_CONTROL, Brightness::class.java) { sdk.getBrightnessLevel() })
    }

    @Test
    fun presetRunsAndStops() {
        connect()
        val preset = reply(PivoEventBus.LIGHT_CONTROL, LightPreset::class.java) {
            sdk.runLightPreset(Brightness(30, 70), 3.0, LightPattern.Type_2)
        }
        assertEquals(LightPreset(LightPattern.Type_2, 3.0, 30, 70), preset)
        // The light stores the running preset as the pair 2 and 12 for Type_2 at 3.0, and stopping
        // sets it back to null.
        assertEquals(2 to 12, light.preset)
        assertEquals(StopPreset, reply(PivoEventBus.LIGHT_CONTROL, StopPreset::class.java) { sdk.stopLightPreset() })
        assertEquals(null, light.preset)
    }

    @Test
    fun valuesTheGeneratorCannotEncodeSendNothing() {
        connect()
        // Waiting first keeps the first command outside the 120 ms window, so a missing write
        // cannot be put down to spacing.
        Host.run(400)
        val sent = light.commands.size
        // The duration of 1.5, the brightness of 101 and the value of -1 are each expected to be
        // refused before any write.
        sdk.runLightPreset(Brightness(30, 70), 1.5, LightPattern.Type_1)
        sdk.turnOnLight(Brightness(101, 0))
        sdk.dimSmoothly(Brightness(0, -1))
        Host.run(200)
        // The command count is still unchanged after 200 more of host time.
        assertEquals(sent, light.commands.size)
    }

    @Test
    fun commandWithoutALinkIsReportedAsConnectionFailure() {
        // This test never connects: the command is reported on CONNECTION_FAILED, and nothing
        // reaches the light.
        sdk.turnOnLight(Brightness(50, 50))
        assertTrue(Host.waitUntil { events.any { it.first == PivoEventBus.CONNECTION_FAILED } })
        assertTrue(light.commands.isEmpty())
    }
}
