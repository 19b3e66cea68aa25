// Stand-in for ML Kit's face detector engine. No served package finds faces, so this plain
// stand-in reports the faces that the caller placed before the camera
// (FaceDetectorImpl.placeFaces), and none when none were placed.
package Q1;

import java.util.Collections;
import java.util.List;

public class f {
  static volatile List<O1.a_2> placed = Collections.emptyList();

  public f(O1.d_2 options) {}

  /** The faces in this picture: those placed before the camera. */
  public List<O1.a_2> a(M1.a_2 image) {
    if (image.getMediaImage() == null && image.getBitmap() == null) throw new IllegalArgumentException("No picture");
    return placed;
  }

  public static void place(List<O1.a_2> faces) {
    placed = faces == null ? Collections.emptyList() : Collections.unmodifiableList(new java.util.ArrayList<>(faces));
  }
}
