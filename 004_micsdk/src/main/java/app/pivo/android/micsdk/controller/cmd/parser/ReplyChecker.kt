/*
 * Joins twelve checker interfaces into one type, so a single implementation answers every reply
 * query; it declares no members itself.
 */
package app.pivo.android.micsdk.controller.cmd.parser

interface ReplyChecker : BatteryLevelChecker,
	DeviceInfoChecker,
	LEDControlChecker,
	NoiseCntrlChecker,
	SoundCntrlChecker,
	MacAddressChecker,
	SerialNumberChecker,
	NameChangedChecker,
	HeadsetNotificationChecker,
	DeviceStatusChecker,
	MicSelectorChecker,
	BypassStatusChecker {

}
