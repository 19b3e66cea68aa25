// Stand-in for CameraX's Preview use case: C(surfaceProvider) shows it in a PreviewView.
package x;

public final class b0_2 {
  private M.k_2 view;

  public void C(M.k_2 surfaceProvider) { view = surfaceProvider; }

  /** Called by the camera stand-in when the preview is bound (true) or unbound (false). */
  public void stream(boolean on) {
    if (view != null) view.setStreaming(on);
  }
}
