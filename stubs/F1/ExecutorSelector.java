// Stand-in for ML Kit's executor selector: supplies the executor a detector runs on.
package F1;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

public class ExecutorSelector {
  public final Supplier<Executor> a;

  public ExecutorSelector(Supplier<Executor> a) {
    this.a = a;
  }
}
