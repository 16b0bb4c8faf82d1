/*
 * Wraps a name string in a data class; equality and hashing follow the string.
 */
package app.pivo.android.podsdk.model

@Suppress("unused")
data class Name(val name : String)
