/*
 * Gives the battery level as a nullable Int; callers must handle null.
 */
package app.pivo.android.micsdk.controller.cmd.parser

interface BatteryLevelChecker{
	fun getBatteryLevel(): Int?
}
