/*
 * Decodes one PDF417 symbol from a binarized image by trying each angle in
 * FinderPatternLocator.rotations in turn. For each angle, corners finds the start pattern and then
 * the stop pattern and merges both into one eight-slot array. width turns the pattern spans into
 * the smallest and largest codeword widths, which PDF417ScanningDecoder.decode takes alongside the
 * four inner corners. The first angle that decodes gives the result; a ReaderException only moves
 * on to the next angle.
 */
package app.barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;

/**
 * Reads one PDF417 code: finds its start and stop patterns with {@link FinderPatternLocator}, turning
 * the picture through each of its rotations, and hands the inner corners to zxing's scanning decoder.
 */
public final class Pdf417ImageReader {
  // A code must span at least this many rows to count.
  private static final int MIN_ROWS = 10;

  private Pdf417ImageReader() {}

  public static Result read(BinaryBitmap image) throws NotFoundException {
    BitMatrix original = image.getBlackMatrix();
    for (int angle : FinderPatternLocator.rotations) {
      // Cloned first because rotate changes the matrix in place, so each angle starts again from
      // the unrotated original.
      BitMatrix matrix = original.clone();
      matrix.rotate(angle);
      ResultPoint[] c = corners(matrix);
      if (c == null) continue;
      try {
        DecoderResult r = PDF417ScanningDecoder.decode(matrix, c[4], c[5], c[6], c[7], width(c, true), width(c, false));
        // The returned points are in the rotated matrix's coordinates, not the input image's.
        return new Result(r.getText(), r.getRawBytes(), new ResultPoint[] {c[4], c[5], c[6], c[7]},
            BarcodeFormat.PDF_417);
      } catch (ReaderException e) {
        // try the next rotation
      }
    }
    // Reached when no angle gave corners or every decode attempt threw.
    throw NotFoundException.getNotFoundInstance();
  }

  /**
   * The eight corners: 0, 1 outer left and 4, 5 inner right of the start pattern; 6, 7 inner left and
   * 2, 3 outer right of the stop pattern (top, then bottom). Null when neither pattern is found.
   */
  private static ResultPoint[] corners(BitMatrix m) {
    ResultPoint[] corners = new ResultPoint[8];
    ResultPoint[] start = FinderPatternLocator.findFinderPatterns(m, m.getHeight(), m.getWidth(), 0, 0, MIN_ROWS,
        FinderPatternLocator.startPattern);
    put(corners, start, FinderPatternLocator.startPatternIndexes);
    // The stop pattern lies to the right of the start pattern, from its top row down.
    int row = start[1] == null ? 0 : (int) start[1].getY();
    int column = start[1] == null ? 0 : (int) start[1].getX();
    ResultPoint[] stop = FinderPatternLocator.findFinderPatterns(m, m.getHeight(), m.getWidth(), row, column, MIN_ROWS,
        FinderPatternLocator.stopPattern);
    put(corners, stop, FinderPatternLocator.stopPatternIndexes);
    // When only one pattern was found, the array is still returned and the decoder gets null
    // corners for the missing side.
    return corners[4] == null && corners[6] == null ? null : corners;
  }

  private static void put(ResultPoint[] corners, ResultPoint[] found, int[] order) {
    // found[i] goes to slot order[i], so found must be at least as long as order.
    for (int i = 0; i < order.length; i++) corners[order[i]] = found[i];
  }

  /**
   * The smallest (min) or largest codeword width seen: a start pattern is 17 modules wide, as wide as
   * a codeword, and a stop pattern 18.
   */
  private static int width(ResultPoint[] c, boolean min) {
    float best = min ? Float.MAX_VALUE : 0;
    int[][] pairs = {{0, 4, 17}, {1, 5, 17}, {6, 2, 18}, {7, 3, 18}};
    for (int[] p : pairs) {
      if (c[p[0]] == null || c[p[1]] == null) continue;
      // Scales a pattern span to one 17-module codeword: a start pattern 34 px wide gives 34 * 17
      // / 17 = 34, and a stop pattern 36 px wide gives 36 * 17 / 18 = 34.
      float w = Math.abs(c[p[1]].getX() - c[p[0]].getX()) * 17 / p[2];
      best = min ? Math.min(best, w) : Math.max(best, w);
    }
    // The minimum is rounded down and the maximum up, so the range can only widen. With no
    // complete pair, min gives Integer.MAX_VALUE and max gives 0.
    return min ? (int) best : (int) Math.ceil(best);
  }
}
