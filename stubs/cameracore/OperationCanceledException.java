// Stand-in for CameraX's CameraControl.OperationCanceledException.
package cameracore;

public final class OperationCanceledException extends Exception {
  public OperationCanceledException(String message) { super(message); }
}
