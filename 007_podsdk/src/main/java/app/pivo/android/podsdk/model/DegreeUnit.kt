/*
 * Enumerates the two degree units, DEGREE1 and DEGREE4, used by DegreePerSecondsRotate.
 */
package app.pivo.android.podsdk.model

enum class DegreeUnit {
    DEGREE1,
    DEGREE4
}
