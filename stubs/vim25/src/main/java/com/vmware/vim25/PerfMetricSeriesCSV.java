/*
 * Stand-in for the vSphere Web Services API type of this name: only the members this project
 * calls, written from those calls. Not the maker's SDK.
 */
package com.vmware.vim25;

public class PerfMetricSeriesCSV {
    protected PerfMetricId id;
    protected String value;

    public PerfMetricId getId() {
        return id;
    }

    public void setId(PerfMetricId value) {
        this.id = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
