/*
 * Pairs a speed value with a unit that defaults to SEC_PER_ROUND.
 */
package app.pivo.android.podsdk.model

/**
 * Only speedUnit is a var, so the unit can change after construction but value cannot.
 */
data class Speed (val value: Int, var speedUnit: SpeedUnit = SpeedUnit.SEC_PER_ROUND)
