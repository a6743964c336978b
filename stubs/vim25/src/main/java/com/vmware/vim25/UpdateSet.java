/*
 * Stand-in for the vSphere Web Services API type of this name: only the members this project
 * calls, written from those calls. Not the maker's SDK.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class UpdateSet {
    protected String version;
    protected List<PropertyFilterUpdate> filterSet = new ArrayList<>();

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public List<PropertyFilterUpdate> getFilterSet() {
        return filterSet;
    }
}
