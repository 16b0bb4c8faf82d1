/*
 * Enumerates the two device models: PIVO_MIC and OTHER.
 */
package app.pivo.android.micsdk.util

enum class Model {
    PIVO_MIC,
    OTHER,
}
