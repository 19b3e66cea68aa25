/*
 * Turns an Android bitmap or a ZXing luminance source into a binarized image and asks
 * Pdf417ImageReader for its text. It tries the frame as given, then rotated a quarter turn. Any
 * exception or error in an attempt moves on to the next one. The text comes back as ISO-8859-1
 * bytes, and null means neither attempt produced text.
 */
package com.dravidex.vms.guard;

import com.google.zxing.BinaryBitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;

import com.google.zxing.common.HybridBinarizer;

import android.graphics.Bitmap;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * On-device PDF417 decoding with ZXing, retrying once with the frame rotated 90°.
 */
final class Pdf417Decode {
  private Pdf417Decode() {}

  /** 90° clockwise rotation of a grayscale luminance frame. */
  public static LuminanceSource rotate90(LuminanceSource src) {
    int w = src.getWidth(), h = src.getHeight();
    byte[] in = src.getMatrix(), out = new byte[w * h];
    // Source pixel (x, y) lands at column h-1-y, row x of an h-wide, w-tall output; with w=3 and
    // h=2 the top-left pixel goes to index 1, the right end of row 0.
    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) out[(h - 1 - y) + x * h] = in[y * w + x];
    return new PlanarYUVLuminanceSource(out, h, w, 0, 0, h, w, false);
  }

  /** Decodes a PDF417 barcode, as-is and rotated; returns the raw ISO-8859-1 bytes or null. */
  public static byte[] zxing(LuminanceSource source) {
    // Attempt 0 uses the source as is, and attempt 1 uses its rotation.
    for (int attempt = 0; attempt < 2; attempt++) {
      LuminanceSource img = attempt == 0 ? source : rotate90(source);
      try {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(img));
        hints();
        String text = app.barcode.Pdf417ImageReader.read(bitmap).getText();
        if (text != null) return text.getBytes(StandardCharsets.ISO_8859_1);
      } catch (Exception ignored) {
      } catch (Error ignored) {
      }
    }
    return null;
  }

  public static byte[] zxing(Bitmap bmp) {
    int w = bmp.getWidth(), h = bmp.getHeight();
    int[] argb = new int[w * h];
    // Fills w*h ARGB ints row by row with stride w, which RGBLuminanceSource reduces to grayscale.
    bmp.getPixels(argb, 0, w, 0, 0, w, h);
    return zxing(new RGBLuminanceSource(w, h, argb));
  }

  /** ZXing decode hints for PDF417. */
  public static Map<DecodeHintType, Object> hints() {
    // Restricts decoding to PDF417, favours thoroughness over speed, and reads byte segments as
    // ISO-8859-1.
    Map<DecodeHintType, Object> h = new EnumMap<>(DecodeHintType.class);
    h.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.PDF_417));
    h.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    h.put(DecodeHintType.CHARACTER_SET, "ISO-8859-1");
    return h;
  }

}
