/*
 * Drives a connected mic through DeviceCtrl.micController and checks each reply on the mic SDK's
 * HeadsetEvent bus against the fields of the StandInMic. connect() starts the SDK, powers the mic,
 * connects by its address and waits for ConnectionComplete, and it must come before any command.
 * Settings are checked both ways: raw mic fields are read back as enums, and enums set through the
 * controller land as raw values.
 */
package basicsdk

import app.pivo.android.micsdk.events.HeadsetEvent
import app.pivo.android.sdk.controller.DeviceCtrl
import app.pivo.android.sdk.model.PivoDevice
import app.pivo.android.sdk.model.PivoType
import app.pivo.android.sdk.util.Bypass
import app.pivo.android.sdk.util.DeviceStatus
import app.pivo.android.sdk.util.EarphoneStatus
import app.pivo.android.sdk.util.LED
import app.pivo.android.sdk.util.MicMode
import app.pivo.android.sdk.util.Model
import app.pivo.android.sdk.util.Noise
import app.pivo.android.sdk.util.Sound
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInMic

/** The mic through DeviceCtrl.micController, its replies on the mic SDK's bus. */
@RunWith(RobolectricTestRunner::class)
class MicControllerTest {
    private val events = micEvents()
    private lateinit var mic: StandInMic

    private fun connect() {
        startSdk()
        mic = StandInMic().also { it.powerOn() }
        DeviceCtrl.connectTo(PivoDevice("Mic", "0000fff0-0000-1000-8000-00805f9b34fb", mic.address, PivoType.MIC))
        events.awaitEvent<HeadsetEvent.ConnectionComplete>(0)
    }

    @Test
    fun infoStatusNameAndAudioSettings() {
        connect()
        val c = DeviceCtrl.micController
        assertEquals("Mic", c.getName())
        val info = events.reply<HeadsetEvent.DeviceInfoReceived>(7) { c.getDeviceInfo() }.version
        assertEquals(Model.PIVO_MIC to 2, info.model to info.version)
        // Each raw setting maps to a known enum in the status below: LED 4 is BLUE, noise 1
        // ENABLED, sound 2 BASS, mode 2 INTERNAL_MIC_ONLY, bypass 0xA1 ON and earphones 1
        // PLUGGED_WITH_MIC.
        mic.led = 4; mic.noise = 1; mic.sound = 2; mic.micMode = 2; mic.bypass = 0xA1; mic.earphones = 1
        // The last field is the raw frame in spaced hex; its tail 04 01 02 02 A1 01 holds the six
        // values set above.
        assertEquals(
            DeviceStatus(Noise.ENABLED, Sound.BASS, LED.BLUE, MicMode.INTERNAL_MIC_ONLY, EarphoneStatus.PLUGGED_WITH_MIC, Bypass.ON, "05 BF 1D 00 01 04 01 02 02 A1 01 "),
            events.reply<DeviceStatus>(10) { c.getMicStatus() },
        )
        assertEquals("Lav", events.reply<HeadsetEvent.NameChanged>(4) { c.changeName("Lav") }.name)
        assertEquals("Lav", mic.name)
        mic.battery = 42
        assertEquals(42, events.reply<HeadsetEvent.BatteryChanged>(9) { c.requestBatteryLevel() }.level)
        assertEquals("C0 FF EE 00 00 02 ", events.reply<HeadsetEvent.MacAddress>(5) { c.requestMacAddress() }.macAddress)
        assertEquals("PMC2KRC0FFEE000002", events.reply<HeadsetEvent.SerialNumber>(6) { c.requestSerialNumber() }.serialNumber)

        // In the other direction, RED lands as 6, DISABLED as 0, VOICE as 5, EXTERNAL_MIC_ONLY as
        // 3 and Bypass.OFF as 0xA0.
        assertEquals(LED.RED, events.reply<HeadsetEvent.LEDCntrlType>(8) { c.switchLED(LED.RED) }.type)
        assertEquals(6, mic.led)
        assertEquals(Noise.DISABLED, events.reply<HeadsetEvent.NoiseCntrlType>(8) { c.switchNoise(Noise.DISABLED) }.type)
        assertEquals(0, mic.noise)
        assertEquals(Sound.VOICE, events.reply<HeadsetEvent.SoundCntrlType>(8) { c.switchSound(Sound.VOICE) }.type)
        assertEquals(5, mic.sound)
        assertEquals(MicMode.EXTERNAL_MIC_ONLY, events.reply<HeadsetEvent.MicModeCntrlType>(8) { c.selectMicMode(MicMode.EXTERNAL_MIC_ONLY) }.type)
        assertEquals(3, mic.micMode)
        assertEquals(Bypass.OFF, events.reply<HeadsetEvent.BypassStatus>(11) { c.setBypassMode(Bypass.OFF) }.status)
        assertEquals(0xA0, mic.bypass)
    }

    @Test
    fun batteryOutsideZeroToHundredIsClamped() {
        connect()
        // A level of 120 is out of range and is reported as 100.
        mic.battery = 120
        assertEquals(100, events.reply<HeadsetEvent.BatteryChanged>(9) { DeviceCtrl.micController.requestBatteryLevel() }.level)
    }
}
