/*
 * Stand-in for the platform's network service discovery daemon behind NsdManager: a registration is
 * answered later on the main looper, as the real daemon answers on its own thread, not inside
 * registerService as Robolectric's shadow does. Set in robolectric.properties.
 */
package standin

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNsdManager
import java.util.concurrent.Executor

@Implements(NsdManager::class)
class StandInNsd : ShadowNsdManager() {
    @Implementation
    override fun registerService(info: NsdServiceInfo, protocol: Int, listener: NsdManager.RegistrationListener) {
        val later = Executor { Handler(Looper.getMainLooper()).post(it) }
        registerService(info, protocol, later, listener)
    }
}
