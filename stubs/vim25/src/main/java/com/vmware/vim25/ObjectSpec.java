/*
 * Stand-in for the vSphere Web Services API type of this name: only the members this project
 * calls, written from those calls. Not the maker's SDK.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ObjectSpec {
    protected ManagedObjectReference obj;
    protected Boolean skip;
    protected List<SelectionSpec> selectSet = new ArrayList<>();

    public ManagedObjectReference getObj() {
        return obj;
    }

    public void setObj(ManagedObjectReference value) {
        this.obj = value;
    }

    public Boolean getSkip() {
        return skip;
    }

    public void setSkip(Boolean value) {
        this.skip = value;
    }

    public List<SelectionSpec> getSelectSet() {
        return selectSet;
    }
}
