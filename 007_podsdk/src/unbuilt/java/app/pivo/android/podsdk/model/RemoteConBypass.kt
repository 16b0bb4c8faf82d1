/*
 * holds one immutable boolean flag, named enabled, with value equality.
 */
package app.pivo.android.podsdk.model

data class RemoteConBypass(val enabled : Boolean)
