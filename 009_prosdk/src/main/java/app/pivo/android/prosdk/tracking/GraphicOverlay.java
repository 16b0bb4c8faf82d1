package app.pivo.android.prosdk.tracking;

/**
 * The view a frame processor could draw its boxes on. The engine hands none (null).
 */
public class GraphicOverlay {
}
