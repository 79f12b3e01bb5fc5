package com.bosch.myspin.keyboardlib.uielements;

/**
 * This class sets up layout metrics to be used to display views.
 */
final class KeyboardMetrics {
    /**
     * Provides scaling factor to be applied for a touch key height.
     * @param horizontalPixelCount
     * 	the horizontal pixel count
     * @return
     *      the scale factor
     */
	static float getScaleFactor(final int horizontalPixelCount) {
        float scaleFactor;
        if (horizontalPixelCount == 5) {
            scaleFactor = 0.6f;
        } else if (horizontalPixelCount == 6) {
            scaleFactor = 1f;
        } else if (horizontalPixelCount >=7) {
            scaleFactor = 1f;
        } else {
            scaleFactor = 1.2f;
        }
        return scaleFactor;
    }

    /**
     * Get current layout metric with given metric id, according to the given horizontal pixel count.
     * @param metricId
     * 	the id of the metric to be applied (1 = padding size, 2 = stroke width, 3 = text size)
     * @param horizontalPixelCount
     * 	the horizontal pixel count
     * @return
     *      the metrics
     */
  static float getMetric(final int horizontalPixelCount, final int metricId) {
      final float metric;
      switch (metricId) {
      case 1:
          metric = getPaddingSize(horizontalPixelCount);
          break;
      case 2:
          metric = getStrokeWidth(horizontalPixelCount);
          break;
      case 3:
          metric = getTextSize(horizontalPixelCount);
          break;
      // Only ids 1, 2 and 3 are valid; any other id throws.
      default:
          throw new IllegalArgumentException("metric id = " + metricId + " is unknown");
      }
      return metric;
  }

    /**
     * Stroke is 2 for counts 5 and 6, and 3 for every other count, including those below 5.
     */
    private static float getStrokeWidth(final int horizontalPixelCount) {
        float strokeWidth;
        if (horizontalPixelCount == 5) {
            strokeWidth = 2.0f;
        } else if (horizontalPixelCount == 6) {
            strokeWidth = 2.0f;
        } else {
            strokeWidth = 3;
        }
        return strokeWidth;
    }

    /**
     * Padding shrinks as the count grows: 7 below 5, then 4, 5 and 6 for 5, 6 and 7 or more.
     */
    private static float getPaddingSize(final int horizontalPixelCount) {
        float paddingSize;
        if (horizontalPixelCount == 5) {
            paddingSize = 4.0f;
        } else if (horizontalPixelCount == 6) {
            paddingSize = 5.0f;
        } else if (horizontalPixelCount >=7) {
            paddingSize = 6.0f;
        } else {
            paddingSize = 7.0f;
        }
        return paddingSize;
    }

    /**
     * Counts below 5 get the largest size, 38. A count of 5 gives 18, and 6 or more gives 30.
     */
    private static float getTextSize(final int horizontalPixelCount) {
        float textSize;
        if (horizontalPixelCount == 5) {
            textSize = 18.0f;
        } else if (horizontalPixelCount == 6) {
            textSize = 30.0f;
        } else if (horizontalPixelCount >=7) {
            textSize = 30.0f;
        } else {
            textSize = 38.0f;
        }
        return textSize;
    }

}
