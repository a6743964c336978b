package com.vmware.ee.statsfeeder;

/**
 * A receiver that is told when each round of retrievals starts and ends.
 */
public interface StatsFeederListener {

    public void onStartRetrieval();

    public void onEndRetrieval();
}
