/*
 * Checks a license JSON against this app and the current time. It requires that appIdentifier
 * equals the package name, that plan equals "pro" ignoring case, and that createdAt ≤ now ≤
 * expiredAt, where times are epoch seconds stored as decimal strings. Each failed check throws its
 * own exception, which is rethrown unchecked through sneakyThrow, so verifyLicense either returns
 * true or throws. The native getters and the key, verified and sdkFunc fields are not used by
 * verifyLicense.
 */
package app.pivo.android.prosdk;

import app.pivo.ble.session.Observer;

import android.content.Context;
import android.content.res.AssetManager;

import app.pivo.android.prosdk.exceptions.LicenseDateException;
import app.pivo.android.prosdk.exceptions.PackageNameException;
import app.pivo.android.prosdk.exceptions.SdkPlanTypeException;

import java.security.PublicKey;

import org.json.JSONObject;

public class Verifier implements Observer {
    static {
        System.loadLibrary("verifier-lib");
    }

    public final Context context;
    public PublicKey publicKey;
    public String publicKeyText;
    public boolean verified;

    public native String getType();
    public native String getPublicKey(AssetManager assetManager);
    public native String getFunc();

    public String sdkFunc;

    public Verifier(Context context) {
        this.context = context;
    }

    public final boolean verifyLicense(JSONObject licenseObj) {
        // The clock is in seconds to match the license fields. For example, with now = 1000,
        // createdAt = 900 and expiredAt = 1100 the license passes, while expiredAt = 999 throws
        // "expired".
        long beg = System.currentTimeMillis() / 1000;

        try {
            if (licenseObj.has("appIdentifier") && context.getPackageName().equals(licenseObj.getString("appIdentifier"))) {
                if (licenseObj.has("plan") && "pro".equalsIgnoreCase(licenseObj.getString("plan"))) {
                    // An expiredAt equal to now still passes. A missing expiredAt or createdAt
                    // makes getString throw JSONException, and a non-numeric value throws
                    // NumberFormatException; both leave through the catch below.
                    if (Long.parseLong(licenseObj.getString("expiredAt")) - beg >= 0) {
                        if (Long.parseLong(licenseObj.getString("createdAt")) - beg <= 0) {
                            if (Long.parseLong(licenseObj.getString("expiredAt")) - Long.parseLong(licenseObj.getString("createdAt")) >= 0) {
                                return true;
                            }
                            else
                                throw new LicenseDateException("The creation date is greater than the expiration date.");
                        }
                        else
                            throw new LicenseDateException("The creation date is not consistent.");
                    }
                    else
                        throw new LicenseDateException("The Licence key is expired.");
                }
                else
                    throw new SdkPlanTypeException("Wrong sdk plan is provided or missing in license");
            }
            else
                throw new PackageNameException("Verify the package name.");
        }
        catch (Throwable t) {
            // The catch also catches the exceptions thrown deliberately above and rethrows the
            // same object unchanged, so callers see the original exception type without a checked
            // declaration.
            throw sneakyThrow(t);
        }
    }

    /**
     * T is erased, so the cast is unchecked and throws any Throwable as is. Returning
     * RuntimeException lets callers write "throw sneakyThrow(t)" so the compiler sees the path
     * end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
