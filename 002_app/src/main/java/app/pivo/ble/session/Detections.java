/*
 * Holds one detection result: an optional tag, text and score plus a box that can be reassigned.
 * getBox returns a new RectF copied from the stored box, so callers can change it freely, and
 * toString joins whichever parts are non-null.
 */
package app.pivo.ble.session;

import android.graphics.RectF;

public interface Detections {

    class Detection {
        public final String tag;
        public final String text;
        public final Float score;
        public RectF box;

        public Detection(String tag, String text, Float score, RectF box) {
            this.tag = tag;
            this.text = text;
            this.score = score;
            this.box = box;
        }

        public RectF getBox() {
            return new RectF(this.box);
        }

        @Override
        public String toString() {
            String resultStr = "";
            if (this.tag != null) {
                resultStr += "[" + this.tag + "] ";
            }

            if (this.text != null) {
                resultStr += this.text + " ";
            }

            if (this.score != null) {
                // The score is treated as a fraction, so 0.875 prints as (87.5%).
                resultStr += String.format("(%.1f%%) ", this.score * 100.0f);
            }

            if (this.box != null) {
                resultStr += this.box + " ";
            }

            // Trimming drops the trailing separator; if every part is null the result is an empty
            // string.
            return resultStr.trim();
        }
    }

}
