package com.vmware.ee.common;

import javax.net.ssl.SSLContext;

/**
 * An SSLContextInitializer can handle the details of setting up the
 * SSL configuration.
 *
 */
public interface SSLContextInitializer {
    /**
     * Builds the SSL context; any failure is thrown as Exception.
     */
    public SSLContext initialize()
        throws Exception;
}
