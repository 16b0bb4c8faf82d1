/*
 * A stateless singleton that carries no data; only its identity matters to code that uses it.
 */
package app.pivo.android.podsdk.model

object HorizontalResetToOrigin
