/*
 * Maps every PodModel constant to a fixed display string through an exhaustive when.
 */
@file:JvmName("PodModelKt")

package app.pivo.android.podsdk.model

/**
 * Java callers reach this as static PodModelKt.getName(model).
 */
fun PodModel.getName():String =
    when (this) {
        PodModel.RED -> "Pivo Red"
        PodModel.SILVER -> "Pivo Sliver"
        PodModel.BLACK -> "Pivo Black"
        PodModel.LITE -> "Pivo Lite"
        PodModel.GOLD -> "Pivo Gold"
        PodModel.UNDEFINED -> "Pivo Pod"
    }
