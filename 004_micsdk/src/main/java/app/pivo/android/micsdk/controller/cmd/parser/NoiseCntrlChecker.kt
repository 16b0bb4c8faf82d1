/*
 * Gives the noise setting as a nullable Noise; callers must handle null.
 */
package app.pivo.android.micsdk.controller.cmd.parser

import app.pivo.android.sdk.util.Noise

interface NoiseCntrlChecker{
	fun getNoise(): Noise?
}
