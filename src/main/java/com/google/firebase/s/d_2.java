package com.google.firebase.s;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.t.Provider;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Provides the heartbeat code for a tag, based on the recorded SDK and global heartbeats.
 */
public class d_2 implements f_2 {
  /**
   * Names worker threads so they can be told apart in thread dumps.
   */
  private static final ThreadFactory a_4 =
      new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
          return new Thread(r, "heartbeat-information-executor");
        }
      };

  private Provider<g_2> b;
  private final Set<e_2> c;
  private final Executor d;

  /* package */
  d_2(
      Provider<g_2> heartBeatInfo,
      Set<e_2> sdks,
      Executor executor) {
    this.b = heartBeatInfo;
    this.c = sdks;
    this.d = executor;
  }

  private d_2(Context context, Set<e_2> sdks) {
    // Lazy defers g_2.a(context) until the first get(). The pool has no core threads and at most
    // one worker, so tasks run one at a time, and an idle worker ends after 30 seconds.
    this(
        new Lazy<>(
            () -> g_2.a(context)),
        sdks,
        new ThreadPoolExecutor(
            /* corePoolSize= */ 0,
            /* maximumPoolSize= */ 1,
            /* keepAliveTime= */ 30,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            a_4));
  }

  public static Component<f_2> b() {
    return Component.a(f_2.class)
        .b(Dependency.j(Context.class))
        .b(Dependency.k(e_2.class))
        .f(c -> new d_2(c.a(Context.class), c.d(e_2.class)))
        .d();
  }

  @Override
  public f_2.a a(String purpose) {
    long now = System.currentTimeMillis();
    // Both checks share one timestamp, so they judge the same instant.
    boolean sdkHit = b.get().d(purpose, now);
    boolean globalHit = b.get().c(now);
    // Both hits give COMBINED, a global hit alone gives GLOBAL, an SDK hit alone gives SDK, and no
    // hit gives NONE.
    if (sdkHit && globalHit) {
      return f_2.a.COMBINED;
    } else if (globalHit) {
      return f_2.a.GLOBAL;
    } else if (sdkHit) {
      return f_2.a.SDK;
    }
    return f_2.a.NONE;
  }
}
