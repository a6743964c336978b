/*
 * Runs stats collection. start builds one StatsRetriever for each entity in the query spec cache.
 * Then it either runs a single round and returns, or, in feeder mode, starts a ContainerMonitor
 * when containers are configured and schedules a round every frequency seconds. Each round is
 * bracketed by startRetrieval and endRetrieval and waits for the retrievers the executor runs.
 */
package com.vmware.ee.statsfeeder;

import com.vmware.vim25.PerfQuerySpec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The feeder StatsFeederFactory creates: one round of retrievals, or with feeder set in the
 * configuration a round every frequency on the ThreadPoolManager, while a ContainerMonitor follows
 * the configured containers' children.
 */
class PollingStatsFeeder extends AbstractStatsFeeder {

    private final Log logger = LogFactory.getLog(PollingStatsFeeder.class);

    PollingStatsFeeder(ExecutionContext context) {
        super(context);
    }

    @Override
    public void start() {
        MOREFRetriever morefRetriever = context.getMorefRetriever();
        for (Map.Entry<String, List<PerfQuerySpec>> e : context.getQuerySpecCache().getPerfQuerySpecMap().entrySet()) {
            // Retrievers are registered under the entity's details string, so every cached query
            // spec key must already have a reference in the MOREFRetriever.
            String entityName = morefRetriever.getEntityDetailsStr(e.getKey());
            addStatsRetriever(entityName,
                    new StatsRetriever(context, entityName, e.getValue().toArray(new PerfQuerySpec[0])));
        }

        if (!context.getConfiguration().isFeeder()) {
            // A timeout of 0 makes the round wait for every retrieval with no limit, so start
            // returns only once all of them have finished.
            retrieve(0);
            return;
        }

        final int frequency = context.getConfiguration().getFrequencyInSeconds();
        if (!context.getEntityConfiguration().getContainerEntryList().isEmpty()) {
            // The monitor gets the container views created by initAllMOREFs.
            new ContainerMonitor(context, morefRetriever.getContainerViews()).start();
        }
        context.getThreadPoolManager().scheduleAtFixedRate(new Runnable() {
            public void run() {
                // The round's timeout equals the period, so with 300 seconds a retrieval still
                // running after 300 seconds is reported as timed out. A fixed-rate task never
                // overlaps itself, so the next round starts only after this one returns.
                retrieve(frequency);
            }
        }, frequency);
    }

    /**
     * One round: every registered retriever on the executor. With a timeout (in seconds), the
     * retrievals still running when it ends are reported as timed out.
     */
    private void retrieve(int timeoutSeconds) {
        startRetrieval();
        final Map<StatsRetriever, CountDownLatch> running = new HashMap<StatsRetriever, CountDownLatch>();
        for (final StatsRetriever sr : statsRetrieverMap.values()) {
            // One latch per retriever, counted down in finally, so a retriever that throws still
            // releases the wait.
            final CountDownLatch done = new CountDownLatch(1);
            running.put(sr, done);
            context.getExecutor().execute(new Runnable() {
                public void run() {
                    try {
                        sr.run();
                    } finally {
                        done.countDown();
                    }
                }
            });
        }
        // All waits share one deadline, so the time left shrinks as latches are awaited. With a
        // 300-second timeout and a first latch that takes 250 seconds, the rest share the
        // remaining 50. Once the time left is zero or less, await returns at once with the latch's
        // current state.
        long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
        try {
            for (Map.Entry<StatsRetriever, CountDownLatch> e : running.entrySet()) {
                if (timeoutSeconds <= 0) {
                    e.getValue().await();
                } else if (!e.getValue().await(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) {
                    logger.warn("Retrieval timed out");
                    statusListener.onTimeout(e.getKey());
                }
            }
        } catch (InterruptedException ie) {
            // Restoring the interrupt flag leaves it visible to the pool's thread, and
            // endRetrieval still runs in finally.
            Thread.currentThread().interrupt();
        } finally {
            endRetrieval();
        }
    }
}
