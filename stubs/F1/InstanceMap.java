// Stand-in for ML Kit's lazy instance map: one instance per key, made on first use.
package F1;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class InstanceMap<K, V> {
  private final Function<K, V> create;
  private final Map<K, V> instances = new HashMap<>();

  public InstanceMap(Function<K, V> create) {
    this.create = create;
  }

  public synchronized V d(K key) {
    return instances.computeIfAbsent(key, create);
  }
}
