// Stand-in for ML Kit's FaceDetectorOptions: the defaults (this stand-in has no settings to vary).
package O1;

public class d_2 {
  @Override public boolean equals(Object o) { return o instanceof d_2; }
  @Override public int hashCode() { return 1; }
}
