/*
 * Stand-in for the host app that loads the SDKs: under Robolectric it holds the runtime
 * permissions, switches Bluetooth and location on, and runs the main looper while it waits.
 */
package standin

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.location.LocationManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Host {
    val app: Application
        get() = RuntimeEnvironment.getApplication()

    /** Grants what a host app asks its user for and switches the radios on. */
    fun start(): Application {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
        )
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        return app
    }

    /** Runs the main looper until [done] holds; false when [timeoutMs] passes first. */
    fun waitUntil(timeoutMs: Long = 3000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(5)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    /** Runs the main looper for [ms] milliseconds. */
    fun run(ms: Long) {
        waitUntil(ms) { false }
    }
}
