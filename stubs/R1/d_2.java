// Stand-in for ML Kit's Text.TextBlock: a block of lines.
package R1;

import java.util.List;

public class d_2 {
  public final List<b_2> c;

  public d_2(List<b_2> c) { this.c = c; }
}
