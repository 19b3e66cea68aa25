// Stand-in for CameraX's trace-label helper: d(label) the section name (at most 127 characters).
package i1;

public final class X5 {
  public static String d(String label) {
    return label.length() > 127 ? label.substring(0, 127) : label;
  }
}
