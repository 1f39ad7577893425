/*
 * Helpers that produce set components contributing g_2 entries, for gathering into the set that
 * version-reporting components consume.
 */
package com.google.firebase.v;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class h_2 {

  public interface a<T> {
    String a(T object);
  }

  /**
   * Fixed name and version, known when the component is declared.
   */
  public static Component<?> a(String name, String version) {
    return Component.intoSet(g_2.a(name, version), g_2.class);
  }

  /**
   * The version is computed later, when the container runs the factory and passes its required
   * Context to the extractor.
   */
  public static Component<?> b(
      final String name, final a<Context> extractor) {
    return Component.intoSetBuilder(g_2.class)
        .add(Dependency.required(Context.class))
        .factory(
            container -> g_2.a(name, extractor.a(container.get(Context.class))))
        .build();
  }
}
