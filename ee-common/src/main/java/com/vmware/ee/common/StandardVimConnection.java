package com.vmware.ee.common;

import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;

/**
 * A standard VMWare VI API connection
 *
 */
public class StandardVimConnection extends VimConnection {
    public StandardVimConnection(String vimHost, String userName, String password,
        SSLContextInitializer sslContextInitializer)
        throws RuntimeFaultFaultMsg, InvalidLocaleFaultMsg, InvalidLoginFaultMsg, Exception {
        super(vimHost, userName, password, sslContextInitializer);
    }

    @Override
    protected VimPortType initVimPort(String url)
        throws Exception {
        // Use the SSLContextInitializer to set up the desired SSL context
        initSSL();

        // Locate the wsdl resource, resolving it differently when the
        // VimService classes are loaded from the file system or from a jar.
        URL wsdlURL = null;
        try {
            URL baseURL = VimService.class.getResource("");
            // For file URLs an absolute path would reach the filesystem root, so the classpath
            // lookup is used instead.
            if (baseURL.getProtocol().equalsIgnoreCase("file")) {
                wsdlURL = new URL(VimService.class.getResource("/META-INF/wsdl/vimService.wsdl"), "");
            }
            else {
                // Inside a jar the absolute path resolves against the jar root, not the vim25
                // package.
                wsdlURL = new URL(baseURL, "/META-INF/wsdl/vimService.wsdl");
            }
        }
        catch (MalformedURLException e) {
            // The wsdl URL stays null if it can't be built
        }

        VimService vimService = new VimService(wsdlURL, new QName("urn:vim25Service", "VimService"));
        // Session cookies keep the login across calls, the endpoint overrides the wsdl address,
        // and the timeout is 60 * 60 * 1000 = 3,600,000 ms, one hour.
        VimPortType vimPort = vimService.getVimPort();

        ((BindingProvider) vimPort).getRequestContext().put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
        ((BindingProvider) vimPort).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
        ((BindingProvider) vimPort).getRequestContext().put("com.sun.xml.ws.request.timeout", 60 * 60 * 1000);

        return vimPort;
    }
}
