package basicsdk

import android.app.Application
import android.content.pm.ProviderInfo
import app.pivo.android.podsdk.SdkContentProvider
import standin.Host

/**
 * Starts the basic SDK as the platform does: the host app's provider is attached to the
 * application, which runs its onCreate. (Robolectric's setupContentProvider would hand it the base
 * context rather than the application.)
 */
fun startSdk(): Application {
    val app = Host.start()
    SdkContentProvider().attachInfo(app, ProviderInfo().apply { authority = "org.example.mountsdk.sdk" })
    return app
}
