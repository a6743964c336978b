/*
 * Stand-in for the vSphere Web Services API type of this name: only the members this project
 * calls, written from those calls. Not the maker's SDK.
 */
package com.vmware.vim25;

public class RuntimeFaultFaultMsg extends Exception {

    public RuntimeFaultFaultMsg(String message) {
        super(message);
    }
}
