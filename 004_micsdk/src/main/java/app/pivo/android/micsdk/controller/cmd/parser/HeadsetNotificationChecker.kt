/*
 * Gives the event type as a nullable HeadsetNotification; callers must handle null.
 */
package app.pivo.android.micsdk.controller.cmd.parser

import app.pivo.android.sdk.util.HeadsetNotification

interface HeadsetNotificationChecker{
	fun getEventType(): HeadsetNotification?
}
