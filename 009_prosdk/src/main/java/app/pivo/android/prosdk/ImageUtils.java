/*
 * Converts YUV camera images to packed ARGB ints, tries the native routines in converter-lib
 * first, and falls back to Java loops. It also joins byte arrays and builds a Matrix that rotates
 * and scales one image size onto another. nativeEnabled is shared static state: it starts true and
 * is set false the first time a native conversion throws UnsatisfiedLinkError. After that, every
 * conversion takes the Java path directly.
 */
package app.pivo.android.prosdk;

import android.graphics.Matrix;
import android.util.Log;

import java.nio.ByteBuffer;

public abstract class ImageUtils {
    private static final String TAG = "ImageUtils";
    public static boolean nativeEnabled = true;

    static {
        try {
            System.loadLibrary("converter-lib");
            Log.d(TAG,"Tensorflow lid is loaded successfully.");
        } catch (final UnsatisfiedLinkError e) {
            Log.e(TAG,"Loading Tensorflow lib android failed!");
        }
    }

    public static void convertNv21ToArgb(final byte[] yuv, final int width, final int height, final int[] rgb) {
        if(nativeEnabled){
            try {
                convertYUV420SPToARGB8888(yuv, rgb, width, height, false);
                return;
            } catch (UnsatisfiedLinkError e) {
                nativeEnabled = false;
            }
        }
        // NV21 layout: a full Y plane of width*height bytes, then one interleaved V,U row for each
        // pair of image rows. For width 4, rows 0 and 1 both start reading chroma at byte 16, and
        // each V,U pair is shared by two adjacent pixels.
        final int frameSize = width * height;
        for (int j = 0, yp = 0; j < height; j++) {
            int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
            for (int i = 0; i < width; i++, yp++) {
                int y = 0xff & yuv[yp];
                // Chroma is read only on even columns, so odd columns reuse the previous pair; an
                // odd width still works because the last pair is read at the last even column.
                if ((i & 1) == 0) {
                    v = 0xff & yuv[uvp++];
                    u = 0xff & yuv[uvp++];

                }
                rgb[yp] = yuvToArgb(y, u, v);
            }
        }
    }

    /**
     * Returns a new array holding bytes1 followed by bytes2, for example lengths 3 and 5 give a
     * length-8 result.
     */
    public static byte[] concatBytes(byte[] bytes1, byte[] bytes2){
        try {
            ByteBuffer buffer1 = ByteBuffer.wrap(bytes1);
            ByteBuffer buffer2 = ByteBuffer.wrap(bytes2);
            int length1 = buffer1.remaining();
            int length2 = buffer2.remaining();
            byte[] bytes = new byte[length1 + length2];
            buffer1.get(bytes, 0, length1);
            buffer2.get(bytes, length1, length2);
            return bytes;
        }catch (IllegalStateException e){
            e.printStackTrace();
            return null;
        }
    }

    // Fixed-point YUV to ARGB conversion, channels clamped to 18 bits.
    public static int yuvToArgb(int y,int u,int v){
      // Y below 16 is clamped to 0, so input values 0 to 16 all give black before chroma is added.
      y = y - 16;
      if (y < 0) {
          y = 0;
      }
      u = u  - 128;
      v = v - 128;
      final int y1192 = 1192 * y;
      int r = (y1192 + 1634 * v);
      int g =  (y1192 - 833 * v - 400 * u);
      int b = (y1192 + 2066 * u);
      // Each channel is clamped to 0..262143 so that the shifts below always produce one byte per
      // channel.
      r = (r > 262143) ? 262143 : ((r < 0) ? 0 : r);
      g = (g > 262143) ? 262143 : ((g < 0) ? 0 : g);
      b = (b > 262143) ? 262143 : ((b < 0) ? 0 : b);
      // The shifts move the top 8 of the 18 bits into each byte lane. For y=235, u=v=128, each
      // channel is 219*1192=261048, and the result is 0xFFFEFEFE.
      return 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
    }

    public static void convertYuv420ToArgb(byte [] yPlane, byte[] uPlane, byte[] vPlane, int width, int height,int yRowStride,int uvRowStride,int uvPixelStride, int[] rgb) {
        if(nativeEnabled){
            try {
                convertYUV420ToARGB8888(yPlane,uPlane,vPlane,rgb,width, height,yRowStride,uvRowStride,uvPixelStride,false);
                return;
            } catch (UnsatisfiedLinkError e) {
                nativeEnabled = false;
            }
        }
        // yp advances once per pixel, so the output is packed at width*height regardless of
        // yRowStride; only the input reads use the strides.
        int  uvp = 0, yp = 0;
        for (int j = 0; j < height; j++) {
            int pY = yRowStride * j;
            int pUV = uvRowStride * (j >> 1);
            for (int i = 0; i < width; i++) {
                // U and V share one index. For example, with uvPixelStride 2 and uvRowStride 320,
                // pixel (5, 3) reads chroma offset 320 + 2*2 = 324 in both planes.
                uvp = pUV + (i >> 1) * uvPixelStride;
                rgb[yp++] = yuvToArgb((0xff & yPlane[pY + i]), (0xff &  uPlane[uvp]), (0xff & vPlane[uvp]));
            }
        }
    }

    private static native void convertYUV420SPToARGB8888(
            byte[] input, int[] output, int width, int height, boolean halfSize);

    private static native void convertYUV420ToARGB8888(
            byte[] y,
            byte[] u,
            byte[] v,
            int[] output,
            int width,
            int height,
            int yRowStride,
            int uvRowStride,
            int uvPixelStride,
            boolean halfSize);


    /**
     * Rotation is applied about the source centre, and the result is moved to the destination
     * centre only when applyRotation is non-zero; without rotation, scaling is about the origin.
     */
    public static Matrix getTransformationMatrix(final int srcWidth, final int srcHeight,final int dstWidth, final int dstHeight,final int applyRotation, final boolean maintainAspectRatio) {
        final Matrix matrix = new Matrix();
        if (applyRotation != 0) {
            matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);
            matrix.postRotate(applyRotation);
        }
        // True for odd multiples of 90: 90 gives 180 % 180 = 0, so width and height are swapped,
        // while 180 gives 270 % 180 = 90, so they are not.
        final boolean transpose = (Math.abs(applyRotation) + 90) % 180 == 0;
        final int inWidth = transpose ? srcHeight : srcWidth;
        final int inHeight = transpose ? srcWidth : srcHeight;
        if (inWidth != dstWidth || inHeight != dstHeight) {
            final float scaleFactorX = dstWidth  / (float) inWidth;
            final float scaleFactorY = dstHeight / (float) inHeight;

            // The larger factor fills the destination and may crop. For 640x480 rotated 90 onto
            // 300x300, the input is 480x640, the factors are 0.625 and 0.46875, and 0.625 is used.
            if (maintainAspectRatio) {
                final float scaleFactor = Math.max(scaleFactorX, scaleFactorY);
                matrix.postScale(scaleFactor, scaleFactor);
            } else {
                matrix.postScale(scaleFactorX, scaleFactorY);
            }
        }
        if (applyRotation != 0) {
            matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
        }
        return matrix;
    }

}
