/*
 * Gives the LED state as a nullable LED; callers must handle null.
 */
package app.pivo.android.micsdk.controller.cmd.parser

import app.pivo.android.sdk.util.LED

interface LEDControlChecker{
	fun getLED(): LED?
}
