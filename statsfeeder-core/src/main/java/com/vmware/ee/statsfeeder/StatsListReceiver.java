package com.vmware.ee.statsfeeder;

/**
 * Receives every sample set the feeder collects for the entities it applies to.
 */
public interface StatsListReceiver extends BaseReceiver {

    public void setName(String name);

    /**
     * @param entityName the entity's details string, container[name]type
     * @param bin the samples of one counter and instance
     */
    public void receiveStats(String entityName, PerfMetricSet bin);
}
