// Stand-in for ML Kit's face detector. No served package finds faces, so this plain stand-in
// reports, for each picture, the faces that the caller placed before the camera (placeFaces),
// and none when none were placed.
package com.google.mlkit.vision.face.internal;

import com.google.mlkit.vision.common.internal.MobileVisionBase;

import java.util.List;

public class FaceDetectorImpl extends MobileVisionBase<List<O1.a_2>> implements O1.c_2 {
  private final Q1.f engine;

  public FaceDetectorImpl(Q1.f engine, F1.ExecutorSelector executors, O1.d_2 options) {
    super(executors.a.get());
    this.engine = engine;
  }

  /** What the detector reports for each following picture; null or empty = no face. */
  public static void placeFaces(List<O1.a_2> faces) {
    Q1.f.place(faces);
  }

  @Override
  protected List<O1.a_2> detect(M1.a_2 image) {
    return engine.a(image);
  }
}
