// Stand-in for ML Kit's FaceDetector interface.
package O1;

public interface c_2 extends java.io.Closeable {
  @Override void close();
}
