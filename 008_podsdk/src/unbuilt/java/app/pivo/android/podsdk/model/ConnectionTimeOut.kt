/*
 * Data holder for a single integer connection timeout, compared by value.
 */
package app.pivo.android.podsdk.model

data class ConnectionTimeOut(val timeOut: Int)
