/*
 * Gives a name as a nullable String; callers must handle null.
 */
package app.pivo.android.micsdk.controller.cmd.parser

interface NameChangedChecker{
	fun getName(): String?
}
