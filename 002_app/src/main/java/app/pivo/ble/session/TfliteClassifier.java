/*
 * An object detector built on a TensorFlow Lite model. create reads one label per line from an
 * asset, memory-maps the model, and allocates the input buffer and output arrays for up to ten
 * detections. recognizeImage packs bitmap pixels into that buffer, runs the interpreter to fill
 * the output arrays in place, and turns each result into a Recognition. Every call reuses and
 * overwrites the same pixel, input and output buffers.
 */
package app.pivo.ble.session;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.RectF;

import app.pivo.android.prosdk.ObjectDetector;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.tensorflow.lite.Interpreter;

public class TfliteClassifier implements Detections, ObjectDetector {

    public boolean quantized;
    public int inputSize;

    public Interpreter tfLite;

    public int[] intValues;

    public float[][][] locations;
    public float[][] classIndexes;
    public float[][] confidences;
    public float[] numDetections;

    public Vector<String> labels = new Vector<String>();

    public ByteBuffer imgData;


    public static TfliteClassifier create(AssetManager assetManager,
            String modelFilename,
            String labelFilename,
            int inputSize,
            boolean quantized) throws IOException {
        try {
            TfliteClassifier d = new TfliteClassifier();

            String actualFilename = labelFilename.split("file:///android_asset/")[1];
            InputStream labelsInput;
            labelsInput = assetManager.open(actualFilename);
            BufferedReader br;
            br = new BufferedReader(new InputStreamReader(labelsInput));
            String line;

            // Every line, blank ones included, becomes a label whose index is its line number from
            // 0, which is what the model's class indexes look up.
            while ((line = br.readLine()) != null) {
                d.labels.add(line);
            }
            br.close();

            d.inputSize = inputSize;

            try {
                d.tfLite = new Interpreter(loadModelFile(assetManager, modelFilename));
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }

            d.quantized = quantized;

            int numBytesPerChannel;
            if (quantized) {
                numBytesPerChannel = 1; // Quantized
            }
            else {
                numBytesPerChannel = 4; // Floating point
            }
            // The size is inputSize² × 3 channels × bytes per channel. For example, inputSize 300
            // takes 270,000 bytes when quantized and 1,080,000 as float.
            d.imgData = ByteBuffer.allocateDirect(1 * d.inputSize * d.inputSize * 3 * numBytesPerChannel);
            d.imgData.order(ByteOrder.nativeOrder());
            d.intValues = new int[d.inputSize * d.inputSize];

            d.tfLite.setNumThreads(4);
            // The outputs are sized for exactly ten detections, so the model's output tensors must
            // have these shapes.
            d.locations = new float[1][10][4];
            d.classIndexes = new float[1][10];
            d.confidences = new float[1][10];
            d.numDetections = new float[1];
            return d;
        } catch (Throwable t) {
            // Anything thrown above, including IOException from opening assets, leaves unchanged
            // through sneakyThrow.
            throw sneakyThrow(t);
        }
    }

    /**
     * Runs the model on an inputSize x inputSize bitmap. The model gives up to ten boxes as ymin,
     * xmin, ymax, xmax in fractions of the image, each with a labelmap line and a score; they come
     * back in the bitmap's pixels.
     */
    @Override
    public List<ObjectDetector.Recognition> recognizeImage(Bitmap bitmap) {
        // The bitmap must be exactly inputSize square. A larger one overruns intValues, and a
        // smaller one leaves the previous call's pixels at the end of the array.
        bitmap.getPixels(intValues, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Rewinding makes each call write from position 0 over the previous image.
        imgData.rewind();
        for (int pixel : intValues) {
            // Shifts 16, 8 and 0 take red, green and blue in that order and drop alpha. The
            // quantized path writes the raw low byte. The float path maps 0..255 to about -1..1: 0
            // gives -1, and 255 gives (255 − 128) / 128 = 0.9921875.
            for (int shift = 16; shift >= 0; shift -= 8) {
                if (quantized) {
                    imgData.put((byte) (pixel >> shift));
                } else {
                    imgData.putFloat(((pixel >> shift & 0xFF) - 128) / 128f);
                }
            }
        }
        // Output indices 0 to 3 must match the model's output order: boxes, class indexes, scores
        // and count.
        Map<Integer, Object> outputs = new HashMap<>();
        outputs.put(0, locations);
        outputs.put(1, classIndexes);
        outputs.put(2, confidences);
        outputs.put(3, numDetections);
        tfLite.runForMultipleInputsOutputs(new Object[]{imgData}, outputs);

        List<ObjectDetector.Recognition> recognitions = new ArrayList<>();
        // The float count is truncated and capped at the array length, so a count of 12.0 yields
        // ten results.
        for (int i = 0; i < Math.min((int) numDetections[0], confidences[0].length); i++) {
            float[] box = locations[0][i];
            // The id is the result's position as a string. The float class index is truncated to
            // pick the label, and an index past the label list throws.
            recognitions.add(new ObjectDetector.Recognition(String.valueOf(i),
                    labels.get((int) classIndexes[0][i]), confidences[0][i],
                    new RectF(box[1] * inputSize, box[0] * inputSize, box[3] * inputSize, box[2] * inputSize)));
        }
        return recognitions;
    }

    private static MappedByteBuffer loadModelFile(AssetManager assetManager, String modelFilename)
            throws IOException {
        // openFd works only for assets stored uncompressed. The start offset and declared length
        // limit the mapping to this asset's bytes inside the package.
        AssetFileDescriptor fileDescriptor = assetManager.openFd(modelFilename);
        FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
        FileChannel fileChannel = inputStream.getChannel();
        long startOffset = fileDescriptor.getStartOffset();
        long declaredLength = fileDescriptor.getDeclaredLength();
        return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength);
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
