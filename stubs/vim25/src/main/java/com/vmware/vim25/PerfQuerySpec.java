/*
 * Stand-in for the vSphere Web Services API type of this name: only the members this project
 * calls, written from those calls. Not the maker's SDK.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PerfQuerySpec {
    protected ManagedObjectReference entity;
    protected Integer intervalId;
    protected Integer maxSample;
    protected List<PerfMetricId> metricId = new ArrayList<>();
    protected String format;

    public ManagedObjectReference getEntity() {
        return entity;
    }

    public void setEntity(ManagedObjectReference value) {
        this.entity = value;
    }

    public Integer getIntervalId() {
        return intervalId;
    }

    public void setIntervalId(Integer value) {
        this.intervalId = value;
    }

    public Integer getMaxSample() {
        return maxSample;
    }

    public void setMaxSample(Integer value) {
        this.maxSample = value;
    }

    public List<PerfMetricId> getMetricId() {
        return metricId;
    }

    public void setFormat(String value) {
        this.format = value;
    }
}
