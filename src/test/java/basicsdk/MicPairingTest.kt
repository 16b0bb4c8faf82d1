/*
 * Drives DeviceCtrl.connectToMicWithPairing against a StandInMic on Robolectric's Bluetooth
 * shadows and checks the result through DeviceCtrl, headset events and a count of failure
 * callbacks. Every test reaches start(), either directly or through pair(). The test then plays
 * the platform's part by hand: it accepts the bond, broadcasts the bond state or reports the
 * headset profile as connected. pair() is the accepted-bond path that three tests build on.
 */
package basicsdk

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.content.pm.PackageManager
import app.pivo.android.micsdk.events.HeadsetEvent
import app.pivo.android.micsdk.pairing.PairingConnectionListener
import app.pivo.android.sdk.controller.ControllerRegistry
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import standin.Host
import standin.StandInMic
import java.util.concurrent.atomic.AtomicInteger

/** Mic pairing over classic Bluetooth, then the LE link, through DeviceCtrl. */
@RunWith(RobolectricTestRunner::class)
class MicPairingTest {
    /**
     * JUnit builds a new instance for each test, so this count starts at 0 in every test.
     */
    private val failures = AtomicInteger()
    /**
     * The same listener goes to every connectToMicWithPairing call. It overrides only
     * onConnectionFailed.
     */
    private val listener = object : PairingConnectionListener {
        override fun onConnectionFailed() { failures.incrementAndGet() }
    }

    /** The SDK started on a phone that has Bluetooth, with the stand-in mic switched on. */
    private fun start(): Pair<Application, StandInMic> {
        val app = startSdk()
        // Declares the Bluetooth system feature on the shadowed package manager before any mic is
        // created.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true)
        return app to StandInMic().also { it.powerOn() }
    }

    /**
     * The device carries the mic's own address, so the SDK's target and mic.device are the same
     * device.
     */
    private fun device(mic: StandInMic) = PivoDevice("Mic", "0000fff0-0000-1000-8000-00805f9b34fb", mic.address, PivoType.MIC)

    /** What the platform does once the bond with the mic has settled: it announces the bond state. */
    private fun announceBond(app: Application, device: BluetoothDevice) =
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))

    /** Pairs and connects the mic through DeviceCtrl, the mic accepting the bond. */
    private fun pair(): StandInMic {
        val (app, mic) = start()
        val events = micEvents()
        // The shadow's createBond now reports success. The last test leaves this unset.
        shadowOf(mic.device).setCreatedBond(true)
        DeviceCtrl.connectToMicWithPairing(device(mic), listener)
        await { mic.device.bondState == BluetoothDevice.BOND_BONDED }
        // The bond state is announced only after the device reads BONDED. The failing test
        // announces it without a bond.
        announceBond(app, mic.device)
        events.awaitEvent<HeadsetEvent.ConnectionComplete>(0)
        return mic
    }

    @Test
    fun pairsTheMicThenConnectsItAndTheWaitIsCancelled() {
        pair()
        assertTrue(DeviceCtrl.isConnected(DeviceMainType.MIC))
        // After pairing, micPairing still holds an active timeout job. micWaitConnectionJobCancel
        // cancels that exact job.
        val wait = ControllerRegistry.micPairing.timeoutJob!!
        assertTrue(wait.isActive)
        DeviceCtrl.micWaitConnectionJobCancel()
        assertTrue(wait.isCancelled)
        assertEquals(0, failures.get())
    }

    @Test
    fun aNewMicIsBondedWhileAnotherHeadsetIsConnected() {
        // A headset profile is already connected before pairing starts. Pairing must still finish
        // with no failure.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED)
        pair()
        assertEquals(0, failures.get())
    }

    @Test
    fun anAlreadyBondedMicConnectsItsHeadsetProfileThenLinksOverLe() {
        val (_, mic) = start()
        val events = micEvents()
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        // Listing mic.device as bonded means no bond broadcast is sent. Connecting then goes
        // through the HEADSET proxy installed below.
        adapter.setBondedDevices(setOf(mic.device))
        val headset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
        adapter.setProfileProxy(BluetoothProfile.HEADSET, headset)
        DeviceCtrl.connectToMicWithPairing(device(mic), listener)
        // What the platform does once the headset is linked: it reports the profile connected.
        await { mic.device in headset.connectedDevices }
        // This is reported only after the proxy holds the mic, mirroring the order on a phone.
        adapter.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED)
        events.awaitEvent<HeadsetEvent.ConnectionComplete>(0)
        assertTrue(mic.isConnected)
        assertEquals(0, failures.get())
    }

    @Test
    fun disconnectingAPairedMicLinksItsHeadsetProfileAgain() {
        val mic = pair()
        // The proxy is installed after pairing, so only the disconnect can put mic.device into
        // connectedDevices.
        val headset = Shadow.newInstanceOf(BluetoothHeadset::class.java)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset)
        DeviceCtrl.disconnect(DeviceMainType.MIC)
        await { !mic.isConnected }
        assertEquals(listOf(mic.device), headset.connectedDevices)
    }

    @Test
    fun aRefusedBondOrBluetoothOffFailsOnceWithoutConnecting() {
        // Nothing accepts the bond here, so the announced state is not bonded and the listener
        // fails once.
        val (app, mic) = start()
        DeviceCtrl.connectToMicWithPairing(device(mic), listener)
        announceBond(app, mic.device)
        await { failures.get() == 1 }
        // A second announcement of the same unbonded state raises no further failure, even after
        // Host.run(300).
        announceBond(app, mic.device)
        Host.run(300)
        assertEquals(1, failures.get())
        assertFalse(mic.isConnected)

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        DeviceCtrl.connectToMicWithPairing(device(mic), listener)
        // With Bluetooth off, the failure is counted before connectToMicWithPairing returns,
        // because no await is needed.
        assertEquals(2, failures.get())
    }
}
