/*
 * Builds a user-agent string from the set of g_2 entries the component container collects. The
 * constructor formats that set once and keeps the result. a() adds the registrar's current set to
 * it on each call.
 */
package com.google.firebase.v;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class d_2 implements i_2 {
  private final String a;
  private final e_2 b;

  d_2(
      Set<g_2> libraryVersions, e_2 registrar) {
    // Formatted once at construction, so later changes to the injected set are not reflected.
    this.a = d(libraryVersions);
    this.b = registrar;
  }

  public static Component<i_2> b() {
    return Component.builder(i_2.class)
        .add(Dependency.setOf(g_2.class))
        .factory(
            container ->
                new d_2(
                    container.setOf(g_2.class),
                    e_2.a()))
        .build();
  }

  /**
   * Joins each entry as b()/c(), with a single space between entries. For example, entries
   * ("x","1") and ("y","2") give "x/1 y/2", and an empty set gives "".
   */
  private static String d(Set<g_2> versions) {
    StringBuilder userAgent = new StringBuilder();

    Iterator<g_2> it = versions.iterator();
    while (it.hasNext()) {
      g_2 firebasePlatform = it.next();

      userAgent
          .append(firebasePlatform.b())
          .append('/')
          .append(firebasePlatform.c());

      if (it.hasNext()) {
        userAgent.append(' ');
      }
    }

    return userAgent.toString();
  }

  @Override
  public String a() {
    // Skipping the empty case avoids a trailing space after the cached string.
    if (b.b().isEmpty()) {
      return a;
    }

    return a + " " + d(b.b());
  }
}
