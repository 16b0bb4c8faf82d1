/*
 * Gives the bypass state as a nullable Bypass; callers must handle null.
 */
package app.pivo.android.micsdk.controller.cmd.parser

import app.pivo.android.sdk.util.Bypass

interface BypassStatusChecker{
	fun getBypassStatus(): Bypass?
}
