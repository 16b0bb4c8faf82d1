/*
 * Gives device info as a nullable DeviceInfo; callers must handle null.
 */
package app.pivo.android.micsdk.controller.cmd.parser

import app.pivo.android.sdk.util.DeviceInfo

interface DeviceInfoChecker{
	fun getDeviceInfo(): DeviceInfo?
}
