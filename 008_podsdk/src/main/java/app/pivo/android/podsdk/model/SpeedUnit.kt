package app.pivo.android.podsdk.model

/**
 * The same numeric speed means different things under each unit, so the unit must travel with the
 * value.
 */
enum class SpeedUnit {
    // 1周にかかる秒数
    SEC_PER_ROUND,

    // 度 / 秒
    DEGREE_PER_SEC
}
