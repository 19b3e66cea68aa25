// Stand-in for ML Kit's text registrar: adds the text recognizer factory to ML Kit's context.
package com.google.mlkit.vision.text.internal;

import com.google.firebase.components.ComponentRegistrar;

import java.util.Collections;
import java.util.List;

import components.ComponentContext;

public class TextRegistrar implements ComponentRegistrar {
  @Override
  public List<Object> getComponents(ComponentContext context) {
    return Collections.singletonList(new T1.f());
  }
}
