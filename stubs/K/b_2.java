// Stand-in for CameraX's ResolutionSelector: aspect-ratio strategy, resolution strategy, filter.
package K;

public final class b_2 {
  public final c_2 b;

  /**
   * Only the resolution strategy is kept; CameraX's ResolutionSelector also keeps the aspect-ratio
   * strategy and the filter.
   */
  public b_2(a_2 aspect, c_2 resolution, Object filter) { b = resolution; }
}
