// Stand-in for ML Kit's Barcode: a() the raw bytes of the payload.
package J1;

public final class a_2 {
  private final byte[] raw;

  public a_2(byte[] raw) { this.raw = raw; }

  public byte[] a() { return raw == null ? null : raw.clone(); }
}
