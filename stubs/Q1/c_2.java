// Stand-in for ML Kit's face detector factory: one detector engine (Q1.f) per options, and the
// executor that detection runs on.
package Q1;

public class c_2 {
  public final F1.InstanceMap<O1.d_2, f> a;
  public final F1.ExecutorSelector b;

  public c_2(F1.InstanceMap<O1.d_2, f> a, F1.ExecutorSelector b) {
    this.a = a;
    this.b = b;
  }
}
