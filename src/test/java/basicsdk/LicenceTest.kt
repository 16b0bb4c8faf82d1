/*
 * Checks that starting the SDK fills the DeviceCtrl controller registry, and that the licence gate
 * refuses anything it cannot verify. One path hands a key string to PivoSdk.unlockWithLicenseKey
 * and then looks at the SDK and the event bus. The other calls LicenseVerifier.validateLicense and
 * isLicensed directly, with licences that each carry a single fault. Times are Unix seconds
 * written as strings.
 */
package basicsdk

import app.pivo.android.basicsdk.PivoSdk
import app.pivo.android.basicsdk.events.PivoEvent
import app.pivo.android.podsdk.model.PivoDeviceType
import app.pivo.android.sdk.controller.DeviceCtrl
import app.pivo.android.sdk.controller.LicenseVerifier
import license.InvalidLicenseException
import license.LicenseException
import license.PackageNameException
import license.WrongSdkPlanException
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Host
import standin.StandInPod

/** The start and the licence gate; nothing here holds a licence. */
@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    @Test
    fun providerFillsTheRegistry() {
        startSdk()
        assertNotNull(DeviceCtrl.podController)
        assertNotNull(DeviceCtrl.lightController)
        assertNotNull(DeviceCtrl.micController)
        DeviceCtrl.micWaitConnectionJobCancel()
        val sdk = PivoSdk()
        // A fresh PivoSdk starts unverified and unconnected, even after the registry is filled.
        assertFalse(sdk.isVerified)
        assertFalse(sdk.isPivoConnected())
    }

    @Test
    fun unlockRefusesMalformedAndUnsignedLicencesAndScanDoesNothing() {
        val events = busEvents()
        val app = startSdk()
        StandInPod(PivoDeviceType.POD_X).powerOn()
        val sdk = PivoSdk()
        // Text that is not JSON fails with JSONException while it is parsed, before any licence
        // rule is checked.
        assertThrows(JSONException::class.java) { sdk.unlockWithLicenseKey("not a licence") }
        val now = System.currentTimeMillis() / 1000
        // Every field is right: created 10 s ago, expiring in 100 s, this app's package and plan
        // basic. So the signature AAAA is the only fault.
        val unsigned = JSONObject().put("appIdentifier", app.packageName).put("plan", "basic")
            .put("createdAt", "${now - 10}").put("expiredAt", "${now + 100}").put("signature", "AAAA")
        assertThrows(InvalidLicenseException::class.java) { sdk.unlockWithLicenseKey(unsigned.toString()) }
        assertFalse(sdk.isVerified)
        // Without verification, scan emits no Scanning event even after the host runs for 1000.
        sdk.scan()
        Host.run(1000)
        assertFalse(events.any { it is PivoEvent.Scanning })
    }

    @Test
    fun licenceChecksRefuseEachFault() {
        val app = Host.start()
        val verifier = LicenseVerifier(app)
        val now = System.currentTimeMillis() / 1000
        fun licence(id: String = app.packageName, plan: String = "basic", created: Long = now - 10, expires: Long = now + 100) =
            JSONObject().put("appIdentifier", id).put("plan", plan).put("createdAt", "$created").put("expiredAt", "$expires")
        assertThrows(PackageNameException::class.java) { verifier.validateLicense(licence(id = "other.app")) }
        assertThrows(WrongSdkPlanException::class.java) { verifier.validateLicense(licence(plan = "free")) }
        // With expires = now - 1 the licence has already lapsed. The next check has created 100 s
        // in the future, so it is refused although it expires later.
        assertThrows(LicenseException::class.java) { verifier.validateLicense(licence(expires = now - 1)) }
        assertThrows(LicenseException::class.java) { verifier.validateLicense(licence(created = now + 100, expires = now + 200)) }
        verifier.validateLicense(licence())
        // validateLicense accepted this data, yet with signature AAAA isLicensed stays false even
        // with licenseActive forced true.
        verifier.data = licence().toString()
        verifier.signature = "AAAA"
        verifier.licenseActive = true
        assertFalse(verifier.isLicensed())
    }
}
