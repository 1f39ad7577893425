/*
 * Registers a Firebase component that reports, for a given SDK name, which kind of heartbeat is
 * due right now. The static b() builds a factory that takes a Context and a set of e_2 values from
 * the container and calls the private constructor. That constructor wraps g_2.a(context) in a Lazy
 * provider before handing it to the package constructor. Each call to a(sdkName) reads the clock
 * once and asks the provider's value two yes/no questions; the pair of answers selects one of four
 * f_2.a results.
 */
package com.google.firebase.s;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class d_2 implements f_2 {
  private static final ThreadFactory b =
      runnable -> new Thread(runnable, "heartbeat-information-executor");
  private Provider<g_2> a;

  private d_2(final Context context, Set<e_2> heartbeats) {
    // Lazy defers g_2.a(context) until the first get(), so building the component does no storage
    // work.
    this(
        new Lazy<>(
            () -> g_2.a(context)),
        heartbeats,
        new ThreadPoolExecutor(
            /* corePoolSize= */ 0,
            /* maximumPoolSize= */ 1,
            /* keepAliveTime= */ 30L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            b));
  }

  d_2(
      Provider<g_2> storageProvider,
      Set<e_2> ignoredHeartbeats,
      Executor ignoredExecutor) {
    this.a = storageProvider;
  }

  public static Component<f_2> b() {
    return Component.builder(f_2.class)
        .add(Dependency.required(Context.class))
        .add(Dependency.setOf(e_2.class))
        .factory(
            container ->
                new d_2(
                    container.get(Context.class),
                    container.setOf(e_2.class)))
        .build();
  }

  @Override
  public f_2.a a(String sdkName) {
    // Both checks receive the same timestamp, so they judge the same instant.
    long now = System.currentTimeMillis();
    boolean shouldSendSdkHb =
        a.get().d(sdkName, now);
    boolean shouldSendGlobalHb =
        a.get().c(now);

    // Example: both checks true gives COMBINED, only the global one gives GLOBAL, only the SDK one
    // gives SDK, neither gives NONE.
    if (shouldSendSdkHb && shouldSendGlobalHb) {
      return f_2.a.COMBINED;
    } else if (shouldSendGlobalHb) {
      return f_2.a.GLOBAL;
    } else if (shouldSendSdkHb) {
      return f_2.a.SDK;
    } else {
      return f_2.a.NONE;
    }
  }

}
