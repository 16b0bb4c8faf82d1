/*
 * Tests raw packets against fixed frame layouts: a minimum length plus marker bytes at indices 3
 * and 4, and for short frames a flag byte at index 7. The static helpers take a Checker and reuse
 * its short-frame test before reading the flag.
 */
package app.pivo.android.podsdk.cmd.parser.impl.podmax;

import org.jetbrains.annotations.NotNull;

public final class PodMaxPacketChecks {

    @NotNull
    public static final Checker instance = new Checker();

    public static final class Checker {

        // Bytes 3 and 4 identify the frame type.
        public final boolean isShortFrame(byte[] rawBytes) {
            // Length is checked first so && short-circuits: a 5-byte array returns false before
            // index 3 or 7 is read.
            return rawBytes.length >= 8
                    && rawBytes[3] == 0x55
                    && rawBytes[4] == (byte) 0x8f;
        }

        public final boolean isLongFrame(byte[] rawBytes) {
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
