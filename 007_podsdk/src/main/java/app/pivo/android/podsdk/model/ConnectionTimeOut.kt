/*
 * Immutable holder for one timeout value, compared by value.
 */
package app.pivo.android.podsdk.model

data class ConnectionTimeOut(val timeOut: Int)
