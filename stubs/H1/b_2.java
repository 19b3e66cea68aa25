// Stand-in for ML Kit's BarcodeScannerOptions: a the format bits (0 = all formats, 2048 = PDF417).
package H1;

public final class b_2 {
  public final int a;

  public b_2(int formats) { a = formats; }
}
