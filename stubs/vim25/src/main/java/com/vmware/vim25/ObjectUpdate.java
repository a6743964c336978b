/*
 * Stand-in for the vSphere Web Services API type of this name: only the members this project
 * calls, written from those calls. Not the maker's SDK.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ObjectUpdate {
    protected ObjectUpdateKind kind;
    protected ManagedObjectReference obj;
    protected List<PropertyChange> changeSet = new ArrayList<>();

    public ObjectUpdateKind getKind() {
        return kind;
    }

    public void setKind(ObjectUpdateKind value) {
        this.kind = value;
    }

    public ManagedObjectReference getObj() {
        return obj;
    }

    public void setObj(ManagedObjectReference value) {
        this.obj = value;
    }

    public List<PropertyChange> getChangeSet() {
        return changeSet;
    }
}
