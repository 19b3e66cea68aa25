/*
 * Locates a bar pattern, given as relative run widths, in the rows of a bit matrix and follows it
 * downward to find its top and bottom edges. findFinderPatterns probes rows with findPattern,
 * which scans one row for alternating set and unset runs and scores each candidate window with
 * patternVariance. One counter array is reused for every probe, so findPattern zeroes it first.
 */
package app.barcode;

import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

public abstract class FinderPatternLocator {
  private static final float MAX_FINDER_PATTERN_RATIO = 0.8F;
  public static final int[] startPatternIndexes = new int[]{0, 4, 1, 5};
  public static final int[] stopPatternIndexes = new int[]{6, 2, 7, 3};
  public static final int[] startPattern = new int[]{8, 1, 1, 1, 1, 1, 1, 3};
  public static final int[] stopPattern = new int[]{7, 1, 1, 3, 1, 1, 1, 2, 1};
  public static final int[] rotations = new int[]{0, 180, 270, 90};

  /** Returns the start and end column of the pattern in row y, or null if it is not found. */
  public static int[] findPattern(BitMatrix matrix, int xStart, int y, int xEnd, int[] pattern, int[] patternCounter) {
    Arrays.fill(patternCounter, 0, patternCounter.length, 0);
    int i = xStart;
    int j = 0;
    // Step back over at most three set pixels before the start column.
    while (matrix.get(i, y) && i > 0 && j < 3) {
      j++;
      i--;
    }
    j = 0;
    boolean isWhite = false;
    int k;
    // Runs alternate, starting with set pixels, and a pixel whose colour differs from the current
    // run's closes that run. If the scan starts on an unset pixel, counter 0 stays 0 and counting
    // begins at index 1.
    for (k = i; k < xEnd; k++) {
      if (matrix.get(k, y) != isWhite) {
        patternCounter[j] += 1;
      } else {
        if (j == pattern.length - 1) {
          if (patternVariance(patternCounter, pattern) < 0.42F) {
            return new int[] { i, k };
          }
          // No match: slide the window past its first set run and first unset run, so index 0
          // still holds a set run. The pixel at k then opens run pattern.length - 2.
          i += patternCounter[0] + patternCounter[1];
          System.arraycopy(patternCounter, 2, patternCounter, 0, j - 1);
          patternCounter[j - 1] = 0;
          patternCounter[j] = 0;
          j--;
        } else {
          j++;
        }
        patternCounter[j] = 1;
        isWhite = !isWhite;
      }
    }
    // A window whose last run reaches xEnd is checked only here, and its end is xEnd - 1 rather
    // than the first column past the run.
    if (j == pattern.length - 1 && patternVariance(patternCounter, pattern) < 0.42F) {
      return new int[] { i, k - 1 };
    }
    return null;
  }


  /**
   * Searches rows from startRow in steps of five for the pattern, then follows it downwards.
   * Returns the top and bottom edge points, or only nulls if fewer than minRowCount rows matched.
   */
  public static ResultPoint[] findFinderPatterns(BitMatrix matrix, int height, int width, int startRow, int startColumn, int minRowCount, int[] pattern) {
    ResultPoint[] patternPoints = new ResultPoint[4];
    int[] patternCounter = new int[pattern.length];
    boolean found = false;
    int row = startRow;
    while (row < height) {
      int[] result = findPattern(matrix, startColumn, row, width, pattern, patternCounter);
      if (result != null) {
        // Rows are probed five apart, so this climbs up from the matching row to the topmost row
        // that still matches.
        while (row > 0) {
          int[] previous = findPattern(matrix, startColumn, row - 1, width, pattern, patternCounter);
          if (previous == null) break;
          result = previous;
          row--;
        }
        patternPoints[0] = new ResultPoint(result[0], row);
        patternPoints[1] = new ResultPoint(result[1], row);
        found = true;
        break;
      }
      row += 5;
    }
    int i = row + 1;
    if (found) {
      int[] edges = new int[]{(int)patternPoints[0].getX(), (int)patternPoints[1].getX()};
      int k = 0;
      while (i < height) {
        int[] next = findPattern(matrix, edges[0], i, width, pattern, patternCounter);
        // A row counts only if both of its ends lie within four pixels of the last accepted row. k
        // counts consecutive misses, and the 27th miss ends the search.
        if (next != null && Math.abs(edges[0] - next[0]) < 5 && Math.abs(edges[1] - next[1]) < 5) {
          edges = next;
          k = 0;
        } else {
          if (k > 25) break;
          k++;
        }
        i++;
      }
      // Backs i up to the last accepted row. A match at row 40 followed by 27 misses stops at i =
      // 67 with k = 26, and 67 - 27 = 40.
      i -= k+1;
      patternPoints[2] = new ResultPoint(edges[0], i);
      patternPoints[3] = new ResultPoint(edges[1], i);
    }
    // Compares the span from the top row to the bottom row, not a count of matching rows. When
    // nothing matched, i - row is 1 and all four points are already null.
    if (i - row < minRowCount) {
      Arrays.fill(patternPoints, null);
    }
    return patternPoints;
  }

  /**
   * Sums each run's absolute deviation from the pattern, scaled to the counters' total, and
   * divides by that total, so 0 is a perfect fit. Counters {16,2,2,2,2,2,2,6} against
   * {8,1,1,1,1,1,1,3} give 34 pixels over 17 units, a unit width of 2, and a score of 0.
   */
  public static float patternVariance(int[] counters, int[] pattern) {
    int length;
    int i;
    int total = 0;
    int patternLength = 0;
    for (i = 0; i < counters.length; i++) {
      total += counters[i];
      patternLength += pattern[i];
    }
    if (total < patternLength) {
      return Float.POSITIVE_INFINITY;
    }
    float unitBarWidth = total / (float)patternLength;
    float totalVariance = 0.0f;
    for (i = 0; i < counters.length; i++) {
      length = counters[i];
      float scaledPattern = pattern[i] * unitBarWidth;
      float variance = (length > scaledPattern) ? (length - scaledPattern) : (scaledPattern - length);
      if (variance > MAX_FINDER_PATTERN_RATIO * unitBarWidth) {
        return Float.POSITIVE_INFINITY;
      }
      totalVariance += variance;
    }
    return totalVariance / total;
  }
}
