/*
 * Drives a connected light through DeviceCtrl.lightController and checks each reply on the light
 * SDK's bus against the state the StandInLight records. connect() must run first in each test: it
 * starts the SDK, powers the light, connects by its address and waits for ConnectionComplete. The
 * events recorder is created with the test instance, before connecting, so the connection events
 * are captured too.
 */
package basicsdk

import app.pivo.android.lightsdk.events.LightModel
import app.pivo.android.lightsdk.events.PivoEvent
import app.pivo.android.lightsdk.model.Brightness
import app.pivo.android.lightsdk.model.DeviceInfo
import app.pivo.android.lightsdk.model.Flash
import app.pivo.android.lightsdk.model.LightOff
import app.pivo.android.lightsdk.model.LightOn
import app.pivo.android.lightsdk.model.LightPattern
import app.pivo.android.lightsdk.model.LightPreset
import app.pivo.android.lightsdk.model.MacAddress
import app.pivo.android.lightsdk.model.Name
import app.pivo.android.lightsdk.model.SerialNumber
import app.pivo.android.lightsdk.model.SmoothDim
import app.pivo.android.lightsdk.model.StopPreset
import app.pivo.android.sdk.controller.DeviceCtrl
import app.pivo.android.sdk.model.PivoDevice
import app.pivo.android.sdk.model.PivoType
import app.pivo.android.sdk.model.entity.Battery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInLight

/** The light through DeviceCtrl.lightController, its replies on the light SDK's bus. */
@RunWith(RobolectricTestRunner::class)
class LightControllerTest {
    private val events = lightEvents()
    private lateinit var light: StandInLight

    private fun connect() {
        startSdk()
        light = StandInLight().also { it.powerOn() }
        DeviceCtrl.connectTo(PivoDevice("Light", "0000af00-0000-1000-8000-00805f9b34fb", light.address, PivoType.LIGHT))
        events.awaitEvent<PivoEvent.ConnectionComplete>(0)
    }

    @Test
    fun infoNameLightAndPresets() {
        connect()
        val c = DeviceCtrl.lightController
        // changeName both answers with a Name event and renames the device itself.
        assertEquals(Name("Desk"), events.reply<Name>(4) { c.changeName("Desk") })
        assertEquals("Desk", light.name)
        val info = events.reply<DeviceInfo>(5) { c.getDeviceInfo() }
        assertEquals(LightModel.PIVO_LIGHT to 3, info.model to info.version)
        assertEquals(Battery(87), events.reply<Battery>(3) { c.requestBatteryLevel() })
        // MAC strings give two hex digits per byte, each followed by a space, trailing space
        // included.
        assertEquals(MacAddress("C0 FF EE 00 00 01 "), events.reply<MacAddress>(5) { c.requestMacAddress() })
        assertEquals(SerialNumber("PLT2KRC0FFEE000001"), events.reply<SerialNumber>(5) { c.requestSerialNumber() })

        // The brightness pair passes unchanged into the LightOn reply and is read back the same by
        // getBrightnessLevel.
        assertEquals(LightOn(40, 60), events.reply<LightOn>(6) { c.turnOnLight(Brightness(40, 60)) })
        assertTrue(light.on)
        assertEquals(Brightness(40, 60), events.reply<Brightness>(6) { c.getBrightnessLevel() })
        assertEquals(SmoothDim(10, 20), events.reply<SmoothDim>(6) { c.dimSmoothly(Brightness(10, 20)) })
        assertEquals(Flash(90, 0), events.reply<Flash>(6) { c.flash1X(Brightness(90, 0)) })
        assertEquals(LightOff, events.reply<LightOff>(6) { c.turnOffLight() })
        assertFalse(light.on)

        // The light records this preset as the pair 2 to 5: Type_2 as 2 and the 0.5 interval as 5.
        // Stopping the preset clears it to null.
        assertEquals(LightPreset(LightPattern.Type_2, 0.5, 30, 70), events.reply<LightPreset>(6) { c.runLightPreset(Brightness(30, 70), 0.5, LightPattern.Type_2) })
        assertEquals(2 to 5, light.preset)
        assertEquals(StopPreset, events.reply<StopPreset>(6) { c.stopLightPreset() })
        assertNull(light.preset)
    }

    @Test
    fun anInvalidBrightnessOrIntervalSendsNothing() {
        connect()
        val c = DeviceCtrl.lightController
        // Each of these calls breaks a range: 101 and 200 are above 100, -1 is below 0, and an
        // interval of 1.5 is refused where 0.5 passes in the other test.
        c.turnOnLight(Brightness(101, 0))
        c.dimSmoothly(Brightness(0, -1))
        c.flash1X(Brightness(200, 200))
        c.runLightPreset(Brightness(50, 50), 1.5, LightPattern.Type_1)
        c.runLightPreset(Brightness(50, 101), 0.5, LightPattern.Type_1)
        assertEquals(LightOff, events.reply<LightOff>(6) { c.turnOffLight() })
        // The light's log holds only the turn-off frame, so the refused calls wrote no bytes; byte
        // 2 of each frame tells the commands apart here.
        assertEquals(listOf(0x20), light.commands.map { it[2].toInt() })
    }

    @Test
    fun connectingASecondLightDropsTheFirst() {
        connect()
        val second = StandInLight("C0:FF:EE:00:00:11", "Second").also { it.powerOn() }
        // Clearing first means the awaited failure and completion both come from connecting the
        // second light.
        events.clear()
        DeviceCtrl.connectTo(PivoDevice("Second", "0000af00-0000-1000-8000-00805f9b34fb", second.address, PivoType.LIGHT))
        // The first light is reported as failed before the second completes.
        events.awaitEvent<PivoEvent.ConnectionFailure>(1)
        events.awaitEvent<PivoEvent.ConnectionComplete>(0)
        await { !light.isConnected && second.isConnected }
        // The controller now talks to the second device: battery and name are its values, not the
        // first light's.
        assertEquals(Battery(second.battery), events.reply<Battery>(3) { DeviceCtrl.lightController.requestBatteryLevel() })
        assertEquals("Second", DeviceCtrl.lightController.name)
    }
}
