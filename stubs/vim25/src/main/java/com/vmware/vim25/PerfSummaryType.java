/*
 * Stand-in for the vSphere Web Services API type of this name: only the members this project
 * calls, written from those calls. Not the maker's SDK.
 */
package com.vmware.vim25;

public enum PerfSummaryType {
    AVERAGE, MAXIMUM, MINIMUM, LATEST, SUMMATION, NONE;

    public String value() {
        return name().toLowerCase();
    }

    public static PerfSummaryType fromValue(String v) {
        return valueOf(v.toUpperCase());
    }
}
