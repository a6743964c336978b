package com.vmware.ee.common;

import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;

/**
 * Factory for creating standard VimConnection instances
 *
 */
public class VimConnectionFactory {
    /**
     * Shared by every connection the factory creates; null until setSSLContextInitializer is
     * called.
     */
    static SSLContextInitializer sslContextInitializer;

    public static VimConnection getConnection(String vimHost, String userName, String password)
        throws InvalidLoginFaultMsg, InvalidLocaleFaultMsg,
        RuntimeFaultFaultMsg, Exception {
        return new StandardVimConnection(vimHost, userName, password, sslContextInitializer);
    }

    /**
     * Sets the SSL context initializer used by the factory
     *
     * @param sslContextInitializer SSLContextInitializer
     */
    public static void setSSLContextInitializer(SSLContextInitializer sslContextInitializer) {
        // Only getConnection calls made afterwards receive the new initializer.
        VimConnectionFactory.sslContextInitializer = sslContextInitializer;
    }
}
