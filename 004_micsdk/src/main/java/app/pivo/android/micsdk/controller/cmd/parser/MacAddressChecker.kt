/*
 * Gives the MAC address as a nullable String; callers must handle null.
 */
package app.pivo.android.micsdk.controller.cmd.parser

interface MacAddressChecker{
	fun getMacAddress(): String?
}
