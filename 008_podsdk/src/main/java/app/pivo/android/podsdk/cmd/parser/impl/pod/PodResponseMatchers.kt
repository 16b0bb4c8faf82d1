/*
 * Decides whether a byte array is a delivery response. It needs at least six bytes, byte 2 equal
 * to 0x05, and byte 5 or byte 4 matching one of a fixed set of codes. The byte-5 tests are public
 * extension functions on Byte, so other parsers can reuse them, while the frame-type and byte-4
 * tests stay private. The timeout table also acts as a catch-all here, so any byte 5 from 0x11 to
 * 0x21 passes.
 */
package app.pivo.android.podsdk.cmd.parser.impl.pod

class PodResponseMatchers {

    companion object PodResponseChecker {

        /**
         * The size check comes first and short-circuits, so indexes 2, 4 and 5 are never read on a
         * shorter array, and an empty array returns false. A byte 4 of 0x13 or 0x14 passes
         * whatever byte 5 holds. Some byte-5 values, such as 0x21, match more than one test, which
         * does not change the result.
         */
        fun isDeliveryResponse(bytes: ByteArray) =
            bytes.size >= 6 &&
                    (bytes[2].isFrameTypeFive() &&
                            (bytes[5].isSOrHashCode()
                                    || bytes[5].isQOrBangCode()
                                    || bytes[5].isCode10()
                                    || bytes[5].isCode1()
                                    || bytes[5].isAmpOrVCode()
                                    || bytes[5].isDollarOrTCode()
                                    || bytes[5].isCode0()
                                    || bytes[5] == 0xFF.toByte()
                                    || bytes[4].isSaveUserData()
                                    || bytes[4].isLoadUserData()
                                    || bytes[5].toTimeoutSeconds() != null)
                            )


        private fun Byte.isFrameTypeFive() =
            this == (0x05).toByte()

        fun Byte.isSOrHashCode() =
            this == (0x53).toByte() || this == (0x23).toByte()

        fun Byte.isQOrBangCode() =
            this == (0x51).toByte() || this == (0x21).toByte()

        fun Byte.isAmpOrVCode() =
            this == (0x26).toByte() || this == (0x56).toByte()

        fun Byte.isDollarOrTCode() =
            this == (0x24).toByte() || this == (0x54).toByte()

        fun Byte.isCode1() =
            this == (0x01).toByte()

        fun Byte.isCode0() =
            this == (0x00).toByte()

        fun Byte.isCode10() =
            this == (0x0a).toByte()

        private fun Byte.isSaveUserData() =
            this == (0x13).toByte()

        private fun Byte.isLoadUserData() =
            this == (0x14).toByte()

        /**
         * Maps a code to seconds, 0x11 to 0x21, or null for anything else. Byte 5 equal to 0x13
         * yields 30 here. For example, 0x1b gives 3600, one hour.
         */
        fun Byte.toTimeoutSeconds(): Int? = when (this) {
            (0x11).toByte() -> 10
            (0x12).toByte() -> 20
            (0x13).toByte() -> 30
            (0x14).toByte() -> 50
            (0x15).toByte() -> 60
            (0x16).toByte() -> 120
            (0x17).toByte() -> 300
            (0x18).toByte() -> 600
            (0x19).toByte() -> 1200
            (0x1a).toByte() -> 1800
            (0x1b).toByte() -> 3600
            (0x1c).toByte() -> 7200
            (0x1d).toByte() -> 10800
            (0x1e).toByte() -> 21600
            (0x1f).toByte() -> 43200
            (0x20).toByte() -> 64800
            (0x21).toByte() -> 86400
            else -> null
        }

    }

}
