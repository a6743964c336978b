/*
 * Declares the name accessor a receiver exposes.
 */
package com.vmware.ee.statsfeeder;

public interface BaseReceiver {

    public String getName();

}
