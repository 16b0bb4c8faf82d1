/*
 * Tests raw packets against fixed frame layouts: a minimum length plus marker bytes at indices 3
 * and 4, and for short frames a flag byte at index 7. The static helpers take a Checker and reuse
 * its short-frame test before reading the flag.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podx;

import org.jetbrains.annotations.NotNull;

public final class PodXPacketChecks {

    @NotNull
    public static final Checker instance = new Checker();

    public static final class Checker {

        // Bytes 3 and 4 identify the frame type.
        public final boolean isShortFrame(byte[] rawBytes) {
            return rawBytes.length >= 8
                    && rawBytes[3] == 0x55
                    && rawBytes[4] == (byte) 0x8f;
        }

        public final boolean isLongFrame(byte[] rawBytes) {
            // Needs at least 11 bytes, so a 10-byte array with matching markers still returns
            // false.
            return rawBytes.length >= 11
                    && rawBytes[3] == 0x55
                    && rawBytes[4] == (byte) 0x8a;
        }

        public static final boolean isShortFrameFlagClear(Checker checker, byte[] rawBytes) {
            return checker.isShortFrame(rawBytes)
                    && rawBytes[7] == 0x00;
        }

        public static final boolean isShortFrameFlagSet(Checker checker, byte[] rawBytes) {
            return checker.isShortFrame(rawBytes)
                    && rawBytes[7] == (byte) 0xff;
        }
    }
}
