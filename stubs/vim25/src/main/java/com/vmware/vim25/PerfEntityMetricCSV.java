/*
 * Stand-in for the vSphere Web Services API type of this name: only the members this project
 * calls, written from those calls. Not the maker's SDK.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PerfEntityMetricCSV extends PerfEntityMetricBase {
    protected String sampleInfoCSV;
    protected List<PerfMetricSeriesCSV> value = new ArrayList<>();

    public String getSampleInfoCSV() {
        return sampleInfoCSV;
    }

    public void setSampleInfoCSV(String value) {
        this.sampleInfoCSV = value;
    }

    public List<PerfMetricSeriesCSV> getValue() {
        return value;
    }
}
