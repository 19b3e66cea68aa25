// Stand-in for Firebase's ComponentRegistrar: lists the components a library adds to ML Kit's context.
package com.google.firebase.components;

import java.util.List;

public interface ComponentRegistrar {
  /**
   * Takes a context here; Firebase's getComponents() has no parameter.
   */
  List<Object> getComponents(components.ComponentContext context);
}
