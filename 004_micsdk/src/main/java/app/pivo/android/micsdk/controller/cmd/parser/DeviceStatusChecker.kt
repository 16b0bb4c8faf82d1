/*
 * Gives the device status as a nullable DeviceStatus; callers must handle null.
 */
package app.pivo.android.micsdk.controller.cmd.parser

import app.pivo.android.sdk.util.DeviceStatus

interface DeviceStatusChecker {
	fun getDeviceStatus(): DeviceStatus?
}
