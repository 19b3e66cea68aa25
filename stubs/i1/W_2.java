// Stand-in for ML Kit's BarcodeScanning: a(options) a new scanner.
package i1;

import com.google.mlkit.vision.barcode.internal.zzh;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class W_2 {
  private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "mlkit-barcode");
    t.setDaemon(true);
    return t;
  });

  public static zzh a(H1.b_2 options) { return new zzh(options.a, EXECUTOR); }
}
