/*
 * Exercises a PodX through the pod SDK by means of a PodRig. Each test calls an SDK method, then
 * checks the callback the rig heard and the state its pod recorded. rig.after(name) runs a block
 * and returns what the named callback delivered. await waits for a callback by name, and heard
 * lists the argument lists each named callback received. podConnectionTimeoutAndOffButton builds
 * its own rig for a plain POD.
 */
package podsdk

import app.pivo.android.podsdk.model.ButtonType
import app.pivo.android.podsdk.model.CurrentLED
import app.pivo.android.podsdk.model.DeviceInfo
import app.pivo.android.podsdk.model.HorizontalDirection
import app.pivo.android.podsdk.model.LEDColor
import app.pivo.android.podsdk.model.LightPatternType
import app.pivo.android.podsdk.model.PairingStatus
import app.pivo.android.podsdk.model.PivoDeviceType
import app.pivo.android.podsdk.model.RemoteConButton
import app.pivo.android.podsdk.model.RemoteConBypass
import app.pivo.android.podsdk.model.SetLED
import app.pivo.android.podsdk.model.SoundType
import app.pivo.android.podsdk.model.Speed
import app.pivo.android.podsdk.util.ext.toPivoCategory
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Host

/** Device info, LEDs, sound, timeout, remote, notifier, pairing and firmware on a PodX. */
@RunWith(RobolectricTestRunner::class)
class PodDeviceTest {
    /**
     * Lazy, so a test that never touches rig connects no PodX. Each test gets a fresh rig on first
     * use.
     */
    private val rig by lazy { PodRig(PivoDeviceType.POD_X).connect() }

    @Test
    fun infoMacSerialBatteryAndName() {
        // The serial number is already there right after connect, without a request.
        assertEquals("PXS2KR000101", rig.sdk.getDeviceInfo()!!.serialNumber)
        val info = rig.after("onDeviceInfoReceived") { rig.sdk.requestDeviceInfo() } as DeviceInfo
        // The MAC matches the pod's address, and a PodX reports category version 6.
        assertEquals(rig.pod.address to 6, info.macAddress to info.pivoCategory.version)
        assertEquals(info.pivoCategory.getDeviceCategory(), PivoDeviceType.POD_X.toPivoCategory().getDeviceCategory())
        // The MAC arrives as spaced hex pairs with a trailing space.
        assertEquals("C0 FF EE 00 01 01 ", rig.after("onMacAddressReceived") { rig.sdk.requestMacAddress() })
        assertEquals("PXS2KR000101", rig.after("onSerialNumberReceived") { rig.sdk.requestSerialNumber() })
        assertEquals(77, rig.after("onBatteryReceived") { rig.sdk.requestBattery() })
        assertEquals("Desk", rig.after("onNameChanged") { rig.sdk.changeName("Desk") })
        // The rename reaches the pod itself, not only the callback.
        assertEquals("Desk", rig.pod.name)
    }

    @Test
    fun ledColoursAndPresets() {
        // This is every colour followed by the first three again. harmlessMistakesAreDropped shows
        // that the bare values() list, three shorter, is not sent.
        val colors = LEDColor.values().toList() + LEDColor.values().take(3)
        // The pod answers the colour write with SetLED(1). Reading the colours back returns the
        // same brightness and list.
        assertEquals(SetLED(1), rig.after("onSetLED") { rig.sdk.setLEDColor(CurrentLED(80, colors)) })
        assertEquals(CurrentLED(80, colors), rig.after("onGetCurrentLED") { rig.sdk.getCurrentLEDColors() })
        rig.sdk.runLightPreset(LightPatternType.PatternC, 5)
        rig.await("onLEDPreset")
        assertEquals(listOf(LightPatternType.PatternC, 5), rig.heard("onLEDPreset").last())
        // PatternC with 5 is stored on the pod as 3 to 5.
        assertEquals(3 to 5, rig.pod.preset)
        rig.after("onLEDStopPreset") { rig.sdk.stopLightPreset() }
        // Stopping clears the preset to null.
        assertNull(rig.pod.preset)
    }

    @Test
    fun soundAndConnectionTimeout() {
        assertEquals(SoundType.SUCCESS, rig.after("onSound") { rig.sdk.makeSound(SoundType.SUCCESS) })
        // SUCCESS is recorded on the pod as 0xB2.
        assertEquals(0xB2, rig.pod.sound)
        assertEquals(1500, rig.after("onConnectionTimeoutReceived") { rig.sdk.setConnectionTimeout(1500) })
        assertEquals(1500, rig.pod.timeout)
    }

    @Test
    fun podConnectionTimeoutAndOffButton() {
        val podRig = PodRig(PivoDeviceType.POD).connect()
        assertEquals(1500, podRig.after("onConnectionTimeoutReceived") { podRig.sdk.setConnectionTimeout(1500) })
        assertEquals(1500, podRig.pod.timeout)
        // On a plain POD, button code 0xFF reads as RemoteConButton.OFF.
        assertEquals(RemoteConButton.OFF, podRig.after("onRemoteConEvent") { podRig.pod.pressButton(0xFF) })
    }

    @Test
    fun remoteControllerAndButtons() {
        assertEquals(RemoteConBypass(true), rig.after("onRemoteConBypassEnabled") { rig.sdk.enableRemoteController(true) })
        assertTrue(rig.pod.remoteOn)
        assertEquals(RemoteConButton.OK(true), rig.after("onRemoteConEvent") { rig.pod.pressButton(0x10) })
        // Code 0x16 released with speedStep 2 reads as an UP speed change of 40.
        assertEquals(RemoteConButton.SpeedChange(false, ButtonType.UP, 40),
            rig.after("onRemoteConEvent") { rig.pod.pressButton(0x16, pressed = false, speedStep = 2) })
    }

    @Test
    fun notifierTellsWhenThePodMoves() {
        rig.after("onMovingNotification") { rig.sdk.enableNotifier(true) }
        assertTrue(rig.pod.notifierOn)
        rig.sdk.moveHorizontally(HorizontalDirection.RIGHT, 30, Speed(10))
        rig.await("onMovingHorizontally")
        // A single horizontal move with the notifier on yields two moving notifications.
        assertEquals(2, rig.heard("onMovingNotification").size)
    }

    @Test
    fun pairing() {
        assertEquals(PairingStatus.STARTED, rig.after("onPairingStatus") { rig.sdk.startPairing() })
        assertTrue(rig.pod.pairing)
        // Cancelling reports CANCELLED after the pod has entered pairing.
        assertEquals(PairingStatus.CANCELLED, rig.after("onPairingStatus") { rig.sdk.cancelPairing() })
    }

    @Test
    fun firmwareUpgrade() {
        val firmware = ByteArray(40) { it.toByte() }
        // With 40 bytes sent in chunks of 16, the chunks are 16, 16 and 8. Progress is reported at
        // 16/40 = 40.0 and 32/40 = 80.0, then completion is reported.
        rig.sdk.upgradeFirmware(firmware, 16)
        rig.await("onOTACompleted")
        assertEquals(1, rig.heard("onInitiated").size)
        assertEquals(listOf(40.0, 80.0), rig.heard("onOTAProgress").map { it[0] })
        // The pod reassembles the chunks into the same 40 bytes.
        assertArrayEquals(firmware, rig.pod.firmware.toByteArray())
    }

    @Test
    fun harmlessMistakesAreDropped() {
        // The command count is taken now, so the two calls below can be shown to send nothing.
        val sent = rig.pod.commands.size
        rig.sdk.setLEDColor(CurrentLED(80, LEDColor.values().toList()))
        // Preset 12 is dropped, while 5 is accepted above. Neither call raises a callback.
        rig.sdk.runLightPreset(LightPatternType.PatternA, 12)
        Host.run(200)
        assertEquals(sent, rig.pod.commands.size)
        assertTrue(rig.heard("onSetLED").isEmpty() && rig.heard("onLEDPreset").isEmpty())
        // A timeout that is no multiple of 10 is sent as 0
        assertEquals(0, rig.after("onConnectionTimeoutReceived") { rig.sdk.setConnectionTimeout(125) })
        // None of these mistakes drops the connection.
        assertTrue(rig.sdk.isConnected())
    }
}
