package app.pivo.android.ndisdk.model

import android.graphics.Bitmap
import android.graphics.PointF

/** A [bitmap] drawn on every sent video frame at [point], given in preview coordinates. */
class Watermark(val bitmap: Bitmap, var point: PointF)
