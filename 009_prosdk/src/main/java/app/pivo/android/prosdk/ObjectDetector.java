/*
 * Contract for a bitmap detector that returns a list of recognitions, each holding an id, a title,
 * a confidence and a location rectangle.
 */
package app.pivo.android.prosdk;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

public interface ObjectDetector {

  List<Recognition> recognizeImage(Bitmap bitmap);

    class Recognition {

        public final String id;

        public final String title;
    
        public final Float confidence;
    
        public RectF location;
    
        public Recognition(final String id, final String title, final Float confidence, final RectF location) {
          this.id = id;
          this.title = title;
          this.confidence = confidence;
          this.location = location;
        }
    
        public String getTitle() {
          return title;
        }
    
        public Float getConfidence() {
          return confidence;
        }
    
        /**
         * Returns a copy, so callers can't change the stored rectangle through it; setLocation, by
         * contrast, stores the given reference as is.
         */
        public RectF getLocation() {
          return new RectF(location);
        }
    
        public void setLocation(RectF location) {
          this.location = location;
        }
    
        /**
         * Skips null parts. For example, id "1", title "person", confidence 0.85 and a null
         * location give "[1] person (85.0%)".
         */
        @Override
        public String toString() {
          String resultString = "";
          if (id != null) {
            resultString += "[" + id + "] ";
          }
    
          if (title != null) {
            resultString += title + " ";
          }
    
          if (confidence != null) {
            resultString += String.format("(%.1f%%) ", confidence * 100.0f);
          }
    
          if (location != null) {
            resultString += location + " ";
          }
    
          return resultString.trim();
        }
      }
}
