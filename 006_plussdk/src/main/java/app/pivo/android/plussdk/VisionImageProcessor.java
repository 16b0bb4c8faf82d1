/*
 * Accepts frames as a ByteBuffer, an Image or a byte array. Every process overload does nothing by
 * default, so an implementer only has to provide stop.
 */
package app.pivo.android.plussdk;

import android.media.Image;

import app.pivo.android.plussdk.tracking.FrameMetadata;
import app.pivo.android.plussdk.tracking.GraphicOverlay;

import java.nio.ByteBuffer;

interface VisionImageProcessor
{
    default void process(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) { }

    default void process(Image data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) { }

    default void process(byte[] data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) { }

    void stop();
}
