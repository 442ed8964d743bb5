package com.google.firebase.heartbeatinfo;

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

/**
 * Provides the heartbeat code for a tag, based on the recorded SDK and global heartbeats.
 */
public class DefaultHeartBeatInfo implements HeartBeatInfo {
  /**
   * Names worker threads so they can be told apart in thread dumps.
   */
  private static final ThreadFactory THREAD_FACTORY =
      new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
          return new Thread(r, "heartbeat-information-executor");
        }
      };

  private Provider<HeartBeatInfoStorage> storageProvider;
  private final Set<e_2> consumers;
  private final Executor backgroundExecutor;

  /* package */
  DefaultHeartBeatInfo(
      Provider<HeartBeatInfoStorage> heartBeatInfo,
      Set<e_2> sdks,
      Executor executor) {
    this.storageProvider = heartBeatInfo;
    this.consumers = sdks;
    this.backgroundExecutor = executor;
  }

  private DefaultHeartBeatInfo(Context context, Set<e_2> sdks) {
    // Lazy defers HeartBeatInfoStorage.getInstance(context) until the first get(). The pool has
    // no core threads and at most one worker, so tasks run one at a time, and an idle worker ends
    // after 30 seconds.
    this(
        new Lazy<>(
            () -> HeartBeatInfoStorage.getInstance(context)),
        sdks,
        new ThreadPoolExecutor(
            /* corePoolSize= */ 0,
            /* maximumPoolSize= */ 1,
            /* keepAliveTime= */ 30,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            THREAD_FACTORY));
  }

  public static Component<HeartBeatInfo> component() {
    return Component.builder(HeartBeatInfo.class)
        .add(Dependency.required(Context.class))
        .add(Dependency.setOf(e_2.class))
        .factory(c -> new DefaultHeartBeatInfo(c.get(Context.class), c.setOf(e_2.class)))
        .build();
  }

  @Override
  public HeartBeatInfo.HeartBeat getHeartBeatCode(String purpose) {
    long now = System.currentTimeMillis();
    // Both checks share one timestamp, so they judge the same instant.
    boolean sdkHit = storageProvider.get().shouldSendSdkHeartBeat(purpose, now);
    boolean globalHit = storageProvider.get().shouldSendGlobalHeartBeat(now);
    // Both hits give COMBINED, a global hit alone gives GLOBAL, an SDK hit alone gives SDK, and no
    // hit gives NONE.
    if (sdkHit && globalHit) {
      return HeartBeatInfo.HeartBeat.COMBINED;
    } else if (globalHit) {
      return HeartBeatInfo.HeartBeat.GLOBAL;
    } else if (sdkHit) {
      return HeartBeatInfo.HeartBeat.SDK;
    }
    return HeartBeatInfo.HeartBeat.NONE;
  }
}
