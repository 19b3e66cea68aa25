// Stand-in for ML Kit's BarcodeScanner interface.
package H1;

public interface a_2 {
  void close();
}
