// Stand-in for CameraX's Camera: i() its control, a() its info (i() = has a flash unit).
package x;

public final class k_2 {
  /** Lens facing: 0 front, 1 back. */
  public final int facing;
  public final boolean flash;
  public final z.t_2 control;

  public k_2(int facing, boolean flash) {
    this.facing = facing;
    this.flash = flash;
    this.control = new z.t_2(flash);
  }

  public z.t_2 i() { return control; }

  public Info a() { return () -> flash; }

  /** Stand-in for CameraX's CameraInfo: i() tells whether the camera has a flash unit. */
  public interface Info {
    boolean i();
  }
}
