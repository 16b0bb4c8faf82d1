/*
 * Wraps one enabled flag; as a data class it compares by value.
 */
package app.pivo.android.podsdk.model

data class RemoteConBypass(val enabled: Boolean)
