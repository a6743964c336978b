package com.vmware.ee.statsfeeder;

/**
 * Creates the feeder for an execution context.
 */
public final class StatsFeederFactory {

    private StatsFeederFactory() {
    }

    /**
     * The feeder is set on the context before anything registers retrievers with it.
     */
    public static StatsFeeder create(ExecutionContext context) {
        StatsFeeder feeder = new PollingStatsFeeder(context);
        context.setFeeder(feeder);
        return feeder;
    }
}
