/*
 * Contract turning one raw packet byte array into a PivoEvent, with both annotated non-null.
 */
package app.pivo.android.podsdk.cmd.parser;

import app.pivo.android.podsdk.model.PivoEvent;

import org.jetbrains.annotations.NotNull;

public interface PivoEventParser {
    @NotNull
    PivoEvent parse(@NotNull byte[] rawPacket);
}
