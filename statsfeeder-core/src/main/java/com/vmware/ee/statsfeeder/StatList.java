/*
 * Pairs a fixed sample limit and interval id with a counter-name list. The list is the field
 * itself, so callers fill it in place through getStatList.
 */
package com.vmware.ee.statsfeeder;

import java.util.ArrayList;
import java.util.List;

/**
 * Counter names ("group.name.rollup") queried together, with their sample limit and interval.
 */
public class StatList {

    private final int maxSamples;
    private final int intervalId;
    private final List<String> statList = new ArrayList<String>();

    public StatList(int maxSamples, int intervalId) {
        this.maxSamples = maxSamples;
        this.intervalId = intervalId;
    }

    public int getMaxSamples() {
        return maxSamples;
    }

    public int getIntervalId() {
        return intervalId;
    }

    /**
     * Returns the live list; adding to it changes this StatList.
     */
    public List<String> getStatList() {
        return statList;
    }
}
