/*
 * Creates a new object by reflection from a class name on every get call. kind selects the
 * behaviour, and only 8 is handled.
 */
package support;

import java.util.function.Supplier;

/**
 * Supplier chosen by kind: 8 instantiates the registrar class named by {@code name} through its
 * public no-argument constructor.
 */
public final class RegistrarSupplier implements Supplier<Object> {
  public final int kind;
  public final String name;

  public RegistrarSupplier(int kind, String name) {
    this.kind = kind;
    this.name = name;
  }

  @Override
  public Object get() {
    switch (kind) {
      case 8:
        try {
          return Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
          throw new IllegalStateException("Could not instantiate " + name, e);
        }
      default:
        throw new IllegalArgumentException("Unknown kind " + kind);
    }
  }
}
