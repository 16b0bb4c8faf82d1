/*
 * Holds the state for drawing detection boxes over a camera preview: a stroke paint set up in the
 * constructor, lists of label boxes and items, and the size, rotation and crop of the latest
 * frame. computeDisplayRect reads those frame fields, so they must be set before it is called. It
 * writes the fitted scale and the transform matrix back into the object and returns the crop rect
 * in display units.
 */
package app.pivo.ble.session;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Pair;

import app.pivo.android.prosdk.ActionTracker;
import app.pivo.android.prosdk.ImageUtils;

import java.util.LinkedList;
import java.util.List;

public class BoundingBoxOverlay {
    public final String TAG = BoundingBoxOverlay.class.getSimpleName();
    public Context context;
    public ActionTracker tracker;
    public boolean debug = false;

    public static final int[] BOX_COLORS = {Color.BLUE, Color.RED};

    // labels
    public final List<Pair<Float, RectF>> labelBoxes = new LinkedList<>();

    // boxes
    public final List<Item> boxes = new LinkedList<>();

    public final Paint paint = new Paint();

    /**
     * Create a bounding box overlay.
     *
     * @param context The context.
     * @param tracker The action tracker.
     */
    public BoundingBoxOverlay(Context context, ActionTracker tracker) {
        this.context = context;
        this.tracker = tracker;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeMiter(100);
    }

    // latest frame data
    public int sourceWidth;
    public int sourceHeight;
    public int frameWidth;
    public int frameHeight;
    public int rotation;
    public boolean flipped;
    public Matrix transform;
    public Rect sourceRect;
    public float scale = 1;

    public long lastUpdate = 0;
    public boolean dirty = false;
    public long lastDraw = 0;

    // Updates the frame transform and returns the source rect scaled for display,
    // or null when there are no boxes or no source rect.
    public Rect computeDisplayRect() {
        Rect imageRect = null;
        if (!boxes.isEmpty()) {
            // Rotate image dimensions to match displayed view
            boolean isSwap = rotation % 180 == 90;
            int rotFrameWidth = isSwap ? frameHeight : frameWidth;
            int rotFrameHeight = isSwap ? frameWidth : frameHeight;

            // Constrain to view bounds
            scale = Math.min((float) sourceWidth / rotFrameWidth, (float) sourceHeight / rotFrameHeight);

            // Truncated to int: with scale 2.25, 480 and 640 become 1080 and 1440.
            int scaledWidth = (int) (scale * rotFrameWidth);
            int scaledHeight = (int) (scale * rotFrameHeight);
            transform = ImageUtils.getTransformationMatrix(frameWidth, frameHeight, scaledWidth, scaledHeight, rotation, false);

            // The crop is scaled by the same factor with each edge truncated, and it is not passed
            // through the transform matrix.
            if (sourceRect != null) {
                imageRect = new Rect((int) (scale * sourceRect.left), (int) (scale * sourceRect.top),
                                     (int) (scale * sourceRect.right), (int) (scale * sourceRect.bottom));
            }
        }
        // When boxes is empty, null is returned and scale and transform keep their previous
        // values.
        return imageRect;
    }

    public static class Item {}
}
