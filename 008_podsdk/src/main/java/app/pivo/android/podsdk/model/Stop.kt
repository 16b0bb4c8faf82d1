/*
 * Declares one stateless singleton, so every reference to Stop is the same object.
 */
package app.pivo.android.podsdk.model

object Stop
