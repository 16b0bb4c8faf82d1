package com.google.mlkit.vision.face;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ML Kit's face detector (ML Kit is not on Maven Central). It takes the one region
 * whose luma differs from the image's corner for the face, turns its box upright by the image's
 * rotation, as ML Kit reports boxes, and keeps it if it is at least the smallest face size wide.
 * It works synchronously, so the Task it returns is already complete; Play services runs its
 * listeners on the main thread.
 */
public class FaceDetector {
    private final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        try {
            int width = image.getWidth(), height = image.getHeight(), background = image.luma(0, 0);
            int left = width, top = height, right = -1, bottom = -1;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (Math.abs(image.luma(x, y) - background) > 24) {
                        left = Math.min(left, x);
                        top = Math.min(top, y);
                        right = Math.max(right, x);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
            List<Face> faces = new ArrayList<>();
            if (right >= 0) {
                Rect box = new Rect(left, top, right + 1, bottom + 1);
                for (int turns = image.getRotationDegrees() / 90; turns > 0; turns--) {
                    box.set(height - box.bottom, box.left, height - box.top, box.right);
                    int swap = width;
                    width = height;
                    height = swap;
                }
                if (box.width() >= options.getMinFaceSize() * width) faces.add(new Face(box));
            }
            return Tasks.forResult(faces);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }
}
