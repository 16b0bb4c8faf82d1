package app.pivo.android.podsdk.model

/**
 * The pod kinds told apart by their service UUIDs (PodUUIDs); each gets its own builder and parser.
 */
enum class PivoDeviceType {
    /**
     * Declaration order sets the ordinals; each value needs a builder and a parser of its own.
     */
    POD, POD_X, POD_MAX, POD_REMOTE
}
