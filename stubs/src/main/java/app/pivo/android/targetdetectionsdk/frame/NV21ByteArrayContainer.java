/*
 * Stand-in for the maker's separate target-detection SDK (not in the repo, not served): an NV21
 * frame held in a byte array.
 */
package app.pivo.android.targetdetectionsdk.frame;

public class NV21ByteArrayContainer implements FrameContainer {
    private final byte[] data;
    private final FrameMetadata metadata;

    public NV21ByteArrayContainer(byte[] data, FrameMetadata metadata) {
        this.data = data;
        this.metadata = metadata;
    }

    @Override
    public byte[] getNV21() {
        return data;
    }

    @Override
    public FrameMetadata getMetadata() {
        return metadata;
    }
}
