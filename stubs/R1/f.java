// Stand-in for ML Kit's TextRecognizer interface: a recognizer that can be closed.
package R1;

public interface f {
  void close();
}
