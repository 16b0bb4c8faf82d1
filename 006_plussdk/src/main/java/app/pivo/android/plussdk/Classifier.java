package app.pivo.android.plussdk;

import app.pivo.android.prosdk.ObjectDetector;

/**
 * The plus SDK's name for the pro SDK's ObjectDetector and its Recognition results.
 */
interface Classifier extends ObjectDetector {
}
