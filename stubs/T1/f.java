// Stand-in for ML Kit's text recognizer factory component: one model per options, and the executor the
// recognizers run on.
package T1;

import F1.ExecutorSelector;
import F1.InstanceMap;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class f {
  public final InstanceMap<U1.a_2, a_2> a = new InstanceMap<>(a_2::new);
  public final ExecutorSelector b;

  public f() {
    ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "mlkit-text");
      t.setDaemon(true);
      return t;
    });
    b = new ExecutorSelector(() -> executor);
  }
}
