/*
 * Decides whether the SDK may run in the host app. isLicensed allows listed or prefixed package
 * names outright. Any other app needs data and signature set, a SHA256withRSA signature that
 * verifies against an RSA key read lazily from a bundled PEM asset, and licenseActive true.
 * validateLicense separately checks a parsed license JSON's app identifier, plan and timestamps,
 * throws on the first failed check and otherwise returns normally.
 */
package app.pivo.android.sdk.controller

import android.content.Context
import android.util.Base64
import license.LicenseException
import license.PackageNameException
import license.WrongSdkPlanException
import org.json.JSONObject
import java.io.InputStream
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

class LicenseVerifier(private val context: Context) {

    /**
        Packages that may run the SDK without a license
     */
    private val allowedPackages: Array<String> = arrayOf(
        "app.pivo.android.capture",
        "app.pivo.android.studio",
        "app.pivo.android.live",
        "app.pivo.android.tour",
        "app.pivo.android.meet",
        "app.pivo.android.presenter",
        "app.pivo.android.sdkdemo",
        "io.youvr.android.pivo",
        "io.youvr.android.ai3iinside",
    )

    /**
        License data whose signature is verified
    */
    lateinit var data: String
    /**
        Base64 signature of the license data
     */
    lateinit var signature: String
    /**
        Whether the SDK license is active
     */
    var licenseActive: Boolean = false

    /**
     * Built on first use by isLicensed and then cached, including a null result, so a failed load
     * is not retried.
     */
    private val publicKey: PublicKey? by lazy { loadPublicKey() }

    private fun loadPublicKey(): PublicKey? {
        try {
            val inputStream: InputStream = context.assets.open("public1.pem")
            val buffer = ByteArray(inputStream.available())
            inputStream.read(buffer)
            inputStream.close()
            var key = String(buffer)

            // Removing the PEM armor lines and all whitespace leaves only the Base64 body, which
            // decodes to the X.509-encoded key bytes that X509EncodedKeySpec expects.
            key =
                key.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "")
                    .replace("\\s".toRegex(), "")
            try {
                val byteSignature = Base64.decode(key, Base64.DEFAULT)
                val keyFactory = KeyFactory.getInstance("RSA")
                val keySpec = X509EncodedKeySpec(byteSignature)
                return keyFactory.generatePublic(keySpec)
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            } catch (e: InvalidKeySpecException) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            // Errors opening or reading the asset land here; every failure path falls through to
            // return null.
            e.printStackTrace()
        }
        return null
    }

    /**
        Make a diagnostic and return true if SDK code source can be run
     */
    fun isLicensed(): Boolean {
        // Check that package used is OK
        val currentPackage = context.packageName
        // The package rules come first, so an allowed package returns true even when no license
        // data has been set.
        if (!allowedPackages.contains(currentPackage)) {
            // Any package under app.pivo.android is allowed as well
            if (!(currentPackage == "app.pivo.android" || currentPackage.startsWith("app.pivo.android."))) {
                // Check that license data exists
                if (!::data.isInitialized || !::signature.isInitialized) {
                    // Reading an unset lateinit property throws, so this check has to come before
                    // verification.
                    return false
                }
                try {
                    // Check that the license data is signed with the bundled public key
                    val sign = Signature.getInstance("SHA256withRSA")
                    sign.initVerify(publicKey)
                    // The bytes come from Kotlin's UTF-8 encoding, so data must match the signed
                    // text byte for byte.
                    sign.update(data.toByteArray())
                    if (!sign.verify(Base64.decode(signature, Base64.DEFAULT))) {
                        return false
                    }
                    // Check that the SDK license is active
                    return licenseActive
                } catch (e: Exception) {
                    // Any exception thrown while verifying, such as malformed Base64 in signature,
                    // counts as unlicensed.
                    return false
                }
            } else {
                return true
            }
        } else {
            return true
        }
    }

    /**
     * Order of checks: appIdentifier must equal this app's package, plan must be basic or pro in
     * any case, then the timestamps. expiredAt and createdAt are read without has checks, so a
     * missing key throws JSONException and non-numeric text throws NumberFormatException.
     */
    fun validateLicense(parsedLicense: JSONObject) {
        if (parsedLicense.has("appIdentifier") && context.packageName == parsedLicense.getString("appIdentifier")) {
                if (parsedLicense.has("plan") && listOf(
                        "basic",
                        "pro"
                    ).contains(parsedLicense.getString("plan").lowercase())
                ) {
                    // Timestamps are epoch seconds. With createdAt 100 and expiredAt 200, a now of
                    // 150 passes, while a now of 250 gives 200 − 250 = −50 and throws the expired
                    // error.
                    val now = System.currentTimeMillis() / 1000L
                    val isNotExpired =
                        (parsedLicense.getString("expiredAt")
                            .toLong() - now) >= 0L
                    if (isNotExpired) {
                        // createdAt may not lie in the future; equal to now passes.
                        val isValidCreation =
                            (parsedLicense.getString("createdAt")
                                .toLong() - now) <= 0L
                        if (isValidCreation) {
                            val expirationMatchCreation =
                                (parsedLicense.getString("expiredAt")
                                    .toLong() - parsedLicense.getString("createdAt")
                                    .toLong()) >= 0L
                            if (expirationMatchCreation) {
                                // License is valid
                            } else {
                                throw LicenseException("The creation date is greater than the expiration date.")
                            }
                        } else {
                            throw LicenseException("The creation date is not consistent.")
                        }
                    } else {
                        throw LicenseException("The License key is expired.")
                    }
                } else {
                    throw WrongSdkPlanException()
                }
        } else {
            throw PackageNameException()
        }
    }
}
