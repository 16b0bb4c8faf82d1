/*
 * holds one flag telling whether the remote is enabled.
 */
package app.pivo.android.podsdk.model

data class RemoteConBypass(val remoteEnabled: Boolean)
