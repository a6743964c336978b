/*
 * Stand-in for the vSphere Web Services API type of this name: only the members this project
 * calls, written from those calls. Not the maker's SDK.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class PropertySpec {
    protected String type;
    protected Boolean all;
    protected List<String> pathSet = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public void setAll(Boolean value) {
        this.all = value;
    }

    public List<String> getPathSet() {
        return pathSet;
    }
}
