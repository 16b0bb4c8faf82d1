/*
 * Wraps a single integer connection time-out value.
 */
package app.pivo.android.podsdk.model

data class ConnectionTimeOut(val timeOut: Int)
