/*
 * Stand-in for the vSphere Web Services API type of this name: only the members this project
 * calls, written from those calls. Not the maker's SDK.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PropertyFilterSpec {
    protected List<PropertySpec> propSet = new ArrayList<>();
    protected List<ObjectSpec> objectSet = new ArrayList<>();

    public List<PropertySpec> getPropSet() {
        return propSet;
    }

    public List<ObjectSpec> getObjectSet() {
        return objectSet;
    }
}
