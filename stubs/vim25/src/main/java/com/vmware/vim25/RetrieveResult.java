/*
 * Stand-in for the vSphere Web Services API type of this name: only the members this project
 * calls, written from those calls. Not the maker's SDK.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

public class RetrieveResult {
    protected String token;
    protected List<ObjectContent> objects = new ArrayList<>();

    public String getToken() {
        return token;
    }

    public List<ObjectContent> getObjects() {
        return objects;
    }
}
