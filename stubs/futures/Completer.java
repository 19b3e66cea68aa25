// Stand-in for concurrent-futures' CallbackToFutureAdapter.Completer: fail(t) ends the request with t.
package futures;

public final class Completer {
  public volatile Throwable failure;

  public void fail(Throwable t) { failure = t; }
}
