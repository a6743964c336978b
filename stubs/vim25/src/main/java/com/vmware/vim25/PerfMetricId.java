/*
 * Stand-in for the vSphere Web Services API type of this name: only the members this project
 * calls, written from those calls. Not the maker's SDK.
 */
package com.vmware.vim25;

public class PerfMetricId {
    protected int counterId;
    protected String instance;

    public int getCounterId() {
        return counterId;
    }

    public void setCounterId(int value) {
        this.counterId = value;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String value) {
        this.instance = value;
    }
}
