/*
 * Stand-in for the vSphere Web Services API type of this name: only the members this project
 * calls, written from those calls. Not the maker's SDK.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfManagedObjectReference {
    protected List<ManagedObjectReference> managedObjectReference = new ArrayList<>();

    public List<ManagedObjectReference> getManagedObjectReference() {
        return managedObjectReference;
    }
}
