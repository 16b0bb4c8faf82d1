/*
 * Tells whether a byte array is a six-byte frame whose byte 2 is 0x06 or 0x10. Any other length,
 * including empty, returns false.
 */
package app.pivo.android.podsdk.cmd.parser.impl.pod

class PodFrameMatchers {

    companion object PodFrameChecker {

        fun isPodFrame(bytes: ByteArray) =
            bytes.size == 6 &&
                    (bytes[2].isFrameTypeSix()
                            || bytes[2].isFrameTypeSixteen())


        private fun Byte.isFrameTypeSix() =
            this == (0x06).toByte()

        private fun Byte.isFrameTypeSixteen() =
            this == (0x10).toByte()
        
    }

}
