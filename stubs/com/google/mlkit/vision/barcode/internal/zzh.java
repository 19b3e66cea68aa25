// Stand-in for ML Kit's barcode scanner: hands each picture (a Bitmap, or the Y plane of a camera
// Image) on to zxing for the chosen formats (0 = all) and reports the barcodes found.
package com.google.mlkit.vision.barcode.internal;

import android.graphics.Bitmap;
import android.media.Image;
import com.google.mlkit.vision.common.internal.MobileVisionBase;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public final class zzh extends MobileVisionBase<List<J1.a_2>> implements H1.a_2 {
  /** ML Kit's format bits, in order from 1 (CODE_128) to 4096 (AZTEC). */
  private static final BarcodeFormat[] FORMATS = {
    BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
    BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
    BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417, BarcodeFormat.AZTEC
  };
  private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
  private static volatile boolean moduleMissing;

  /** Plays a device whose barcode module is not downloaded yet: every scan task fails while true. */
  public static void setModuleMissing(boolean missing) { moduleMissing = missing; }

  public zzh(int formats, Executor executor) {
    super(executor);
    List<BarcodeFormat> wanted = new ArrayList<>();
    for (int i = 0; i < FORMATS.length; i++) {
      if (formats == 0 || (formats & (1 << i)) != 0) wanted.add(FORMATS[i]);
    }
    hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
  }

  @Override
  protected List<J1.a_2> detect(M1.a_2 image) throws Exception {
    if (moduleMissing) throw new IllegalStateException("Waiting for the barcode module to be downloaded");
    Result result;
    try {
      result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source(image))), hints);
    } catch (NotFoundException e) {
      return Collections.emptyList();
    }
    // At most one barcode is reported per picture, carrying only its payload, whereas ML Kit's
    // scanner returns every barcode it finds, with its format and position.
    return Collections.singletonList(new J1.a_2(payload(result)));
  }

  private static LuminanceSource source(M1.a_2 image) {
    Bitmap bitmap = image.getBitmap();
    if (bitmap != null) {
      int w = bitmap.getWidth(), h = bitmap.getHeight();
      int[] argb = new int[w * h];
      bitmap.getPixels(argb, 0, w, 0, 0, w, h);
      return new RGBLuminanceSource(w, h, argb);
    }
    Image media = image.getMediaImage();
    Image.Plane y = media.getPlanes()[0];
    ByteBuffer buffer = y.getBuffer();
    byte[] data = new byte[buffer.remaining()];
    buffer.get(data);
    int stride = y.getRowStride(), height = media.getHeight();
    if (data.length < stride * height) data = java.util.Arrays.copyOf(data, stride * height);
    // Only the Y plane is read and the picture's rotation is not applied, unlike ML Kit, which
    // uses the rotation given with the image.
    return new PlanarYUVLuminanceSource(data, stride, height, 0, 0, media.getWidth(), height, false);
  }

  /** The payload's bytes: zxing's byte segments when it gives them, else the text as ISO-8859-1. */
  @SuppressWarnings("unchecked")
  private static byte[] payload(Result result) {
    Map<ResultMetadataType, Object> meta = result.getResultMetadata();
    Object segments = meta == null ? null : meta.get(ResultMetadataType.BYTE_SEGMENTS);
    if (segments == null) return result.getText().getBytes(StandardCharsets.ISO_8859_1);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] segment : (List<byte[]>) segments) out.write(segment, 0, segment.length);
    return out.toByteArray();
  }
}
