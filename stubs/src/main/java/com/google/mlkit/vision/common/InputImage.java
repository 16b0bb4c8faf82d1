package com.google.mlkit.vision.common;

import android.graphics.ImageFormat;
import android.media.Image;

/**
 * Stand-in for ML Kit's InputImage (ML Kit is not on Maven Central): an NV21 byte array or a media
 * image, its size and the clockwise rotation that turns it upright.
 */
public class InputImage {
    private final byte[] bytes;
    private final Image mediaImage;
    private final int width;
    private final int height;
    private final int rotationDegrees;

    private InputImage(byte[] bytes, Image mediaImage, int width, int height, int rotationDegrees) {
        if (rotationDegrees < 0 || rotationDegrees > 270 || rotationDegrees % 90 != 0) {
            throw new IllegalArgumentException("Rotation must be 0, 90, 180 or 270, not " + rotationDegrees);
        }
        this.bytes = bytes;
        this.mediaImage = mediaImage;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(null, image, image.getWidth(), image.getHeight(), rotationDegrees);
    }

    public static InputImage fromByteArray(byte[] byteArray, int width, int height, int rotationDegrees, int format) {
        // Unlike ML Kit, which also takes YV12 byte arrays, this stub throws for every format but
        // NV21.
        if (format != ImageFormat.NV21) throw new IllegalArgumentException("Only NV21 byte arrays are read");
        return new InputImage(byteArray, null, width, height, rotationDegrees);
    }

    public Image getMediaImage() {
        return mediaImage;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    /** Luma of pixel (x, y) of the image as it was given, before rotation. */
    public int luma(int x, int y) {
        if (bytes != null) return bytes[y * width + x] & 0xff;
        Image.Plane plane = mediaImage.getPlanes()[0];
        return plane.getBuffer().get(y * plane.getRowStride() + x * plane.getPixelStride()) & 0xff;
    }
}
