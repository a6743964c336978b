/*
 * Stand-in for the vSphere Web Services API type of this name: only the members this project
 * calls, written from those calls. Not the maker's SDK.
 */
package com.vmware.vim25;

public class PerfCounterInfo {
    protected int key;
    protected ElementDescription groupInfo;
    protected ElementDescription nameInfo;
    protected ElementDescription unitInfo;
    protected PerfSummaryType rollupType;

    public int getKey() {
        return key;
    }

    public void setKey(int value) {
        this.key = value;
    }

    public ElementDescription getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(ElementDescription value) {
        this.groupInfo = value;
    }

    public ElementDescription getNameInfo() {
        return nameInfo;
    }

    public void setNameInfo(ElementDescription value) {
        this.nameInfo = value;
    }

    public ElementDescription getUnitInfo() {
        return unitInfo;
    }

    public void setUnitInfo(ElementDescription value) {
        this.unitInfo = value;
    }

    public PerfSummaryType getRollupType() {
        return rollupType;
    }

    public void setRollupType(PerfSummaryType value) {
        this.rollupType = value;
    }
}
