/*
 * Stand-in for the vSphere Web Services API type of this name: only the members this project
 * calls, written from those calls. Not the maker's SDK.
 */
package com.vmware.vim25;

public class TraversalSpec extends SelectionSpec {
    protected String type;
    protected String path;
    protected Boolean skip;

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public Boolean getSkip() {
        return skip;
    }

    public void setSkip(Boolean value) {
        this.skip = value;
    }
}
