/*
 * Checks a pod's answer code against an inquiry by passing this device category's version and
 * category number, with both codes, to native functions.
 */
package app.pivo.android.podsdk.auth

import app.pivo.android.podsdk.model.PivoDeviceCategory

/**
 * Calculating and Verifying Pivo's Answer Codes through the native auth library.
 */
class PodAuthenticator(@JvmField val deviceCategory: PivoDeviceCategory) {

    companion object {
        /**
         * Runs once when the class is initialized, so the native library is loaded before any
         * external function is called.
         */
        init {
            System.loadLibrary("auth-lib")
        }
    }

    fun authenticate(answer: Int, inquiry: Int): Boolean = verifyAuthCode(
        deviceCategory.version,
        deviceCategory.deviceCategory,
        answer,
        inquiry
    )

    external fun verifyAuthCode(version: Int, category: Int, answer: Int, inquiry: Int): Boolean

    external fun getAuthAnswer(version: Int, category: Int, inquiry: Int): Int
}
