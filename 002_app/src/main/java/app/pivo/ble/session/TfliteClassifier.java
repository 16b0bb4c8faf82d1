package app.pivo.ble.session;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Vector;

import org.tensorflow.lite.Interpreter;

public class TfliteClassifier implements Detections {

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


    public static Detections create(AssetManager assetManager,
            String modelFilename,
            String labelFilename,
            int inputSize,
            boolean quantized) {
        try {
            TfliteClassifier d = new TfliteClassifier();

            String actualFilename = labelFilename.split("file:///android_asset/")[1];
            InputStream labelsInput;
            labelsInput = assetManager.open(actualFilename);
            BufferedReader br;
            br = new BufferedReader(new InputStreamReader(labelsInput));
            String line;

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
            d.imgData = ByteBuffer.allocateDirect(1 * d.inputSize * d.inputSize * 3 * numBytesPerChannel);
            d.imgData.order(ByteOrder.nativeOrder());
            d.intValues = new int[d.inputSize * d.inputSize];

            d.tfLite.setNumThreads(4);
            d.locations = new float[1][10][4];
            d.classIndexes = new float[1][10];
            d.confidences = new float[1][10];
            d.numDetections = new float[1];
            return d;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static MappedByteBuffer loadModelFile(AssetManager assetManager, String modelFilename)
            throws IOException {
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
