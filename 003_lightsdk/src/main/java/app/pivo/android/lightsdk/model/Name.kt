/*
 * Immutable wrapper holding a name string, with data-class equality and copy.
 */
package app.pivo.android.lightsdk.model

data class Name(val name: String)
