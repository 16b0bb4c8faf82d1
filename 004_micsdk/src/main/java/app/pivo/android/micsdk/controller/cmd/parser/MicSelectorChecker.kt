/*
 * Gives the microphone mode as a nullable MicMode; callers must handle null.
 */
package app.pivo.android.micsdk.controller.cmd.parser

import app.pivo.android.sdk.util.MicMode

interface MicSelectorChecker{
	fun getMicMode(): MicMode?
}
