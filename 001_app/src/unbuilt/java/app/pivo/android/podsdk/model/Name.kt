/*
 * Immutable wrapper holding one string; data-class equality compares only it.
 */
package app.pivo.android.podsdk.model

data class Name (
    val name:String
)
