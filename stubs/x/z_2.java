// Stand-in for CameraX's ImageAnalysis.Analyzer: b(frame) receives each frame.
package x;

public interface z_2 {
  void b(f0_2 frame);
}
