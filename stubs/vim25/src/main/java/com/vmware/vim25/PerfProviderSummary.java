/*
 * Stand-in for the vSphere Web Services API type of this name: only the members this project
 * calls, written from those calls. Not the maker's SDK.
 */
package com.vmware.vim25;

public class PerfProviderSummary {
    protected ManagedObjectReference entity;
    protected boolean currentSupported;
    protected boolean summarySupported;
    protected Integer refreshRate;

    public ManagedObjectReference getEntity() {
        return entity;
    }

    public void setEntity(ManagedObjectReference value) {
        this.entity = value;
    }

    public boolean isCurrentSupported() {
        return currentSupported;
    }

    public void setCurrentSupported(boolean value) {
        this.currentSupported = value;
    }

    public boolean isSummarySupported() {
        return summarySupported;
    }

    public void setSummarySupported(boolean value) {
        this.summarySupported = value;
    }

    public Integer getRefreshRate() {
        return refreshRate;
    }

    public void setRefreshRate(Integer value) {
        this.refreshRate = value;
    }
}
