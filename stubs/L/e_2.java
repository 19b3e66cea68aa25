// Stand-in for CameraX's use-case builder: b the options, d() builds a Preview.
package L;

public final class e_2 {
  public final z.Y b = new z.Y();

  public e_2(int kind) {}

  /**
   * Options set in b never reach the built preview, whereas CameraX's builder builds the use case
   * from them.
   */
  public x.b0_2 d() { return new x.b0_2(); }
}
