/*
 * Stand-in for the maker's separate target-detection SDK (not in the repo, not served). Its
 * detector is a model; this one finds the one region that stands out from the frame's background
 * in the luminance plane (the background being the most common luminance), and reports its
 * bounding box, or a failure when no such region is there.
 */
package app.pivo.android.targetdetectionsdk.processors;

import android.content.Context;
import android.graphics.RectF;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.pivo.android.targetdetectionsdk.detectionresult.FailureCallback;
import app.pivo.android.targetdetectionsdk.detectionresult.SingleTargetCallback;
import app.pivo.android.targetdetectionsdk.frame.FrameContainer;
import app.pivo.android.targetdetectionsdk.target.DetectionTarget;
import app.pivo.android.targetdetectionsdk.target.TargetType;

public class DetectionManager {
    private static final int MIN_CONTRAST = 32;
    private static final int MIN_PIXELS = 16;
    private final List<SingleTargetCallback> targetListeners = new CopyOnWriteArrayList<>();
    private final List<FailureCallback> failureListeners = new CopyOnWriteArrayList<>();
    private int targetId = 0;
    private boolean following = false;

    public DetectionManager(Context context) { }

    public void initialize() {
        targetId = 0;
        following = false;
    }

    public void registerSingleTargetListener(SingleTargetCallback callback) {
        targetListeners.add(callback);
    }

    public void unregisterSingleTargetListener(SingleTargetCallback callback) {
        targetListeners.remove(callback);
    }

    public void registerFailureListener(FailureCallback callback) {
        failureListeners.add(callback);
    }

    public void unregisterFailureListener(FailureCallback callback) {
        failureListeners.remove(callback);
    }

    /** A target found after a frame without one gets a new id; one that stays keeps it. */
    public void findAndFollowTargetIn(FrameContainer frame, TargetType targetType) {
        RectF box = targetType == TargetType.NONE ? null : findRegion(frame);
        if (box == null) {
            following = false;
            for (FailureCallback callback : failureListeners) callback.onFailure();
            return;
        }
        if (!following) targetId++;
        following = true;
        DetectionTarget target = new DetectionTarget(targetId, new DetectionTarget.Box(box));
        for (SingleTargetCallback callback : targetListeners) callback.onSingleTargetSelected(target);
    }

    private static RectF findRegion(FrameContainer frame) {
        int width = frame.getMetadata().getSize().getWidth();
        int height = frame.getMetadata().getSize().getHeight();
        byte[] data = frame.getNV21();
        if (data == null || width <= 0 || height <= 0 || data.length < width * height) return null;
        int[] histogram = new int[256];
        for (int i = 0; i < width * height; i++) histogram[data[i] & 0xFF]++;
        int background = 0;
        for (int y = 1; y < 256; y++) if (histogram[y] > histogram[background]) background = y;
        int left = width, top = height, right = -1, bottom = -1, count = 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                if (Math.abs((data[row * width + col] & 0xFF) - background) < MIN_CONTRAST) continue;
                count++;
                left = Math.min(left, col);
                right = Math.max(right, col);
                top = Math.min(top, row);
                bottom = Math.max(bottom, row);
            }
        }
        if (count < MIN_PIXELS) return null;
        return new RectF(left / (float) width, top / (float) height,
                (right + 1) / (float) width, (bottom + 1) / (float) height);
    }
}
