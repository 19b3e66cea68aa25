// Stand-in for ML Kit's Text.Line: one line of read text.
package R1;

public class b_2 {
  public final String a;

  public b_2(String a) { this.a = a; }
}
