/*
 * Stand-in for the vSphere Web Services API type of this name: only the members this project
 * calls, written from those calls. Not the maker's SDK.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PropertyFilterUpdate {
    protected ManagedObjectReference filter;
    protected List<ObjectUpdate> objectSet = new ArrayList<>();

    public ManagedObjectReference getFilter() {
        return filter;
    }

    public void setFilter(ManagedObjectReference value) {
        this.filter = value;
    }

    public List<ObjectUpdate> getObjectSet() {
        return objectSet;
    }
}
