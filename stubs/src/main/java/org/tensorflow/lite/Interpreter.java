package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for TensorFlow Lite's Interpreter, whose real one is native Android code that does not
 * load on a desktop JVM. It runs one kind of model: the text file that src/main/assets/detect.tflite
 * holds ("input SIZE", then "tall CLASS" and "wide CLASS"). Given a quantized SIZE x SIZE RGB
 * image, it answers as an SSD detector does (outputs 0 to 3: boxes as ymin, xmin, ymax, xmax in
 * fractions of the image, classes, scores, count): the one region whose colour differs from the
 * image's corner, classed by its shape, scored by how much of its box it fills.
 */
public final class Interpreter {
    private int inputSize;
    private int tallClass;
    private int wideClass;

    public Interpreter(ByteBuffer model) {
        byte[] text = new byte[model.remaining()];
        model.duplicate().get(text);
        for (String line : new String(text, StandardCharsets.UTF_8).split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words.length != 2 || words[0].startsWith("#")) continue;
            int value = Integer.parseInt(words[1]);
            if (words[0].equals("input")) inputSize = value;
            else if (words[0].equals("tall")) tallClass = value;
            else if (words[0].equals("wide")) wideClass = value;
        }
        if (inputSize <= 0) throw new IllegalArgumentException("Not a model this interpreter can run");
    }

    /**
     * The thread count is ignored here, unlike TensorFlow Lite, where it sets how many CPU threads
     * inference uses.
     */
    public void setNumThreads(int numThreads) {
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        ByteBuffer image = (ByteBuffer) inputs[0];
        int size = inputSize;
        if (image.capacity() != size * size * 3) {
            throw new IllegalArgumentException("Input must be " + size + "x" + size + " RGB bytes");
        }
        int left = size, top = size, right = -1, bottom = -1, count = 0;
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int difference = 0;
                for (int c = 0; c < 3; c++) {
                    difference += Math.abs((image.get((y * size + x) * 3 + c) & 0xff) - (image.get(c) & 0xff));
                }
                if (difference > 48) {
                    count++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        float[][][] boxes = (float[][][]) outputs.get(0);
        float[][] classes = (float[][]) outputs.get(1);
        float[][] scores = (float[][]) outputs.get(2);
        float[] found = (float[]) outputs.get(3);
        found[0] = 0;
        if (count == 0) return;
        int width = right - left + 1, height = bottom - top + 1;
        boxes[0][0] = new float[]{top / (float) size, left / (float) size, (bottom + 1) / (float) size, (right + 1) / (float) size};
        classes[0][0] = height > width ? tallClass : wideClass;
        scores[0][0] = count / (float) (width * height);
        found[0] = 1;
    }
}
