package com.vmware.ee.statsfeeder;

import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfQuerySpec;

import java.util.Collection;
import java.util.List;

/**
 * Polls the configured entities' performance counters and hands each sample set to the
 * receivers. StatsFeederFactory creates the feeder for an ExecutionContext.
 */
public interface StatsFeeder {

    /**
     * Resolves the inventory, registers one retriever per entity and collects: one round, or in
     * feeder mode a round every configured frequency until the program ends.
     */
    void start();

    void addStatsReceiver(StatsListReceiver sr);

    Collection<StatsListReceiver> getStatsReceivers();

    void addStatsRetriever(String name, StatsRetriever sr);

    void removeStatsRetriever(String name);

    List<PerfEntityMetricBase> getPerfStats(PerfQuerySpec[] perfQuerySpecs);

    boolean completedSuccessfully();

    void startRetrieval();

    void endRetrieval();
}
