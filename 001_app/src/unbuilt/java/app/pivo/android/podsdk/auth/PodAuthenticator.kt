package app.pivo.android.podsdk.auth

import app.pivo.android.podsdk.model.PivoDeviceCategory

/**
 * Answers and checks challenges for one device category, passing its version and category code to
 * native code.
 */
class PodAuthenticator(@JvmField val deviceCategory: PivoDeviceCategory) {

	/**
	 * Receive random number from Pod device and return answer to authenticate with Pod
	 * @param input random number received from the Pod
	 * @return answer
	 */
	fun computeAuthAnswer(input: Int) : Int {
		return getAuthAnswer(deviceCategory.version, deviceCategory.deviceCategory, input)
	}

	// Verifies the answer for the given challenge input
	fun checkAuthCode(input: Int, answer: Int) : Boolean {
		return verifyAuthCode(deviceCategory.version, deviceCategory.deviceCategory, input, answer)
	}

	private external fun getAuthAnswer(version: Int, deviceCategory: Int, input: Int) : Int
	private external fun verifyAuthCode(version: Int, deviceCategory: Int, input: Int, answer: Int) : Boolean

	companion object {
		/**
		 * The native library loads once, when the class is first used, before any external call.
		 */
		init {
			System.loadLibrary("auth-lib")
		}
	}
}
