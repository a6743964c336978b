package com.vmware.ee.statsfeeder;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The pool that runs the feeder's scheduled rounds.
 */
public class ThreadPoolManager {

    private final ScheduledThreadPoolExecutor pool;

    public ThreadPoolManager(int minThreads, int maxThreads, int idleSeconds) {
        // A scheduled pool keeps its core threads; maxThreads and idleSeconds leave it unchanged.
        pool = new ScheduledThreadPoolExecutor(Math.max(1, minThreads));
    }

    /**
     * Runs the task now and then every periodSeconds, never two runs at once.
     */
    public void scheduleAtFixedRate(Runnable task, long periodSeconds) {
        pool.scheduleAtFixedRate(task, 0, periodSeconds, TimeUnit.SECONDS);
    }

    public void shutdown() {
        pool.shutdownNow();
    }
}
