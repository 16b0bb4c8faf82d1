/*
 * Computes and checks pod authentication codes by passing the category's version and category
 * number, along with the input, to native code.
 */
package app.pivo.android.podsdk.auth

import app.pivo.android.podsdk.model.PivoDeviceCategory

class PodAuthenticator(private val deviceCategory: PivoDeviceCategory) {

    fun getAnswer(input: Int) = getAuthAnswer(
        deviceCategory.version,
        deviceCategory.getDeviceCategory(),
        input)

    fun verifyAuth(input: Int, answer: Int) = verifyAuthCode(
        deviceCategory.version,
        deviceCategory.getDeviceCategory(),
        input,
        answer)

    private external fun getAuthAnswer(version: Int, deviceCategory: Int, input: Int): Int
    private external fun verifyAuthCode(version: Int, deviceCategory: Int, input: Int, answer: Int): Boolean

    companion object {
        /**
         * Loads auth-lib when the class is initialized, so the external functions can resolve
         * before their first use.
         */
        init {
            System.loadLibrary("auth-lib")
        }
    }
}
