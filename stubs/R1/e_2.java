// Stand-in for ML Kit's Text: the blocks read from a picture.
package R1;

import java.util.List;

public class e_2 {
  public final List<d_2> a;

  public e_2(List<d_2> a) { this.a = a; }
}
