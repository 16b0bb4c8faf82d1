/*
 * Image helpers for camera frames. A static block tries to load converter-lib and logs whether it
 * worked; the native methods convert YUV 4:2:0 buffers to ARGB ints. yuvToArgb converts one pixel
 * in Java. getTransformationMatrix builds a Matrix that optionally rotates about the centre and
 * scales a source size to a destination size.
 */
package app.pivo.android.prosdk;

import android.graphics.Matrix;
import android.util.Log;

public class ImageUtils {

    public static boolean loaded = false;

    static {
        try {
            System.loadLibrary("converter-lib");
            Log.d("ImageUtils", "Tensorflow lid is loaded successfully.");
        } catch (UnsatisfiedLinkError e) {
            Log.e("ImageUtils", "Loading Tensorflow lib android failed!");
        }
        loaded = true;
    }

    /**
     * Converts a semi-planar buffer, where Y is followed by interleaved chroma, into ARGB pixels.
     */
    public static native void convertYUV420SPToARGB8888(byte[] input, int[] output, int width, int height, boolean greyscale);

    /**
     * The planar variant: the row and pixel strides let padded camera planes be read directly.
     */
    public static native void convertYUV420ToARGB8888(
            byte[] y,
            byte[] u,
            byte[] v,
            int[] output,
            int width,
            int height,
            int yRowStride,
            int uvRowStride,
            int uvPixelStride,
            boolean greyscale);

    /**
     * Uses fixed-point arithmetic scaled by 1024 and clamps each channel to 18 bits, 0..262143.
     * The shifts then take bits 10–17 of each channel into place: red <<6, green >>2, blue >>10.
     * For example, y = 16 and u = v = 128 give 0xff000000, and y = 235 gives 219 × 1192 = 261048,
     * which becomes 254 per channel.
     */
    public static int yuvToArgb(final int y, final int u, final int v) {
        int nY = y;
        /** Adjust and check YUV values **/
        nY = (nY - 16) < 0 ? 0 : (nY-16);
        final int uFixed = u - 128;
        final int vFixed = v - 128;

        int br = 1192 * nY + 1634 * vFixed;
        int bg = 1192 * nY - 833 * vFixed - 400 * uFixed;
        int bb = 1192 * nY + 2066 * uFixed;

        br = br > 262143 ? 262143 : (br < 0 ? 0 : br);
        bg = bg > 262143 ? 262143 : (bg < 0 ? 0 : bg);
        bb = bb > 262143 ? 262143 : (bb < 0 ? 0 : bb);

        return 0xff000000 | ((br << 6) & 0xff0000) | ((bg >> 2) & 0xff00) | ((bb >> 10) & 0xff);
    }

    public static Matrix getTransformationMatrix(
            final int srcWidth,
            final int srcHeight,
            final int dstWidth,
            final int dstHeight,
            final int applyRotation,
            final boolean maintainAspectRatio) {
        // The order is to move the source centre to the origin, rotate, scale, and then move to
        // the destination centre. Scaling happens after rotation, so it applies to the rotated
        // size.
        final Matrix matrix = new Matrix();

        if (applyRotation != 0) {
            if (applyRotation % 90 != 0) {
                int modValue = applyRotation % 90;
            }

            matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);

            matrix.postRotate(applyRotation);
        }

        // Rotations of ±90 or 270 swap width and height: (90 + 90) % 180 = 0 gives true, while 0
        // or 180 gives false.
        final boolean transpose = (Math.abs(applyRotation) + 90) % 180 == 0;
        final int inWidth = transpose ? srcHeight : srcWidth;
        final int inHeight = transpose ? srcWidth : srcHeight;

        if (inWidth != dstWidth || inHeight != dstHeight) {
            final float scaleFactorX = dstWidth / (float) inWidth;
            final float scaleFactorY = dstHeight / (float) inHeight;

            if (maintainAspectRatio) {
                // Using the larger factor fills the destination and crops the overflow. For
                // example, a 640×480 source rotated 90 into 300×300 gives factors 0.625 and
                // 0.46875, so the scale is 0.625.
                final float scaleFactor = Math.max(scaleFactorX, scaleFactorY);
                matrix.postScale(scaleFactor, scaleFactor);
            } else {
                matrix.postScale(scaleFactorX, scaleFactorY);
            }
        }

        // This re-centres only when rotated, matching the earlier translation to the origin.
        // Without rotation, scaling is anchored at the top-left.
        if (applyRotation != 0) {
            matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
        }

        return matrix;
    }
}
