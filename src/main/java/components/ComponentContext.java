/*
 * Gives a registrar access to an Android Context while it builds its components.
 */
package components;

import android.content.Context;

/** What a registrar is given when it builds its components: the application context. */
public interface ComponentContext {
  Context getContext();
}
