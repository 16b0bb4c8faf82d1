package app.pivo.android.plussdk.tracking;

/**
 * The view that tracking boxes could be drawn on, as the pro SDK's GraphicOverlay. Nothing draws
 * on it, so clearing it has nothing to remove.
 */
public class GraphicOverlay extends app.pivo.android.prosdk.tracking.GraphicOverlay {
    /**
     * Calling it has no effect, during tracking or after it.
     */
    public void clear() {
    }
}
