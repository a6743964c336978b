/*
 * Stand-in for the vSphere Web Services API type of this name: only the members this project
 * calls, written from those calls. Not the maker's SDK.
 */
package com.vmware.vim25;

import java.net.URL;

import javax.xml.namespace.QName;

public class VimService {

    public VimService(URL wsdlLocation, QName serviceName) {
    }

    /**
     * Each port is a new session with the in-process stand-in vCenter (StandInVimPort).
     */
    public VimPortType getVimPort() {
        return new StandInVimPort();
    }
}
