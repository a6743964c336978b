/*
 * Opens a logged-in vSphere SOAP session when constructed and exposes the port and key managed
 * object references. The constructor runs a fixed sequence: install the JVM-wide HTTPS socket
 * setup, build a JAX-WS port from the WSDL bundled with VimService, fetch ServiceContent through
 * the ServiceInstance reference, log in, then copy four references out of ServiceContent. After
 * construction, the getters only return cached fields and do not call the server. disconnect logs
 * out the session that connect opened on the same port.
 */
package com.vmware.ee.common;

import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;

public class VimConnection {

	/** VimPort */
	private VimPortType vimPort;

	/**
	 * This and the next three references are filled once from ServiceContent during construction
	 * and are never reset, not even by disconnect.
	 */
	private ManagedObjectReference propCollector;

	private ManagedObjectReference rootFolder;

	private ManagedObjectReference viewManager;

	private ManagedObjectReference perfManager;

	/**
	 * Root ServiceInstance reference; initSIMORef sets its type and value before
	 * retrieveServiceContent uses it.
	 */
	private final ManagedObjectReference SIMO_REF = new ManagedObjectReference();

	private ServiceContent serviceContent;

	private final String STR_SERVICE_INSTANCE = "ServiceInstance";

	/** the URL where the vCenter is listening to */
	private String vimHost;

	/** credentials to access the vCenter */
	private String userName;

	/**
	 * Kept in memory for the lifetime of the object, although only initAll reads it, to pass to
	 * connect.
	 */
	private String password;

   /** URL to construct the connection to the vSphere SOAP interface */
   private static final String VIM_HOST_URL = "https://%s/sdk";

	/** sets up SSL when the connection opens; null trusts every certificate */
	private SSLContextInitializer sslContextInitializer;

	/**
	 * Passes a null initializer, so initSSL takes its fallback branch.
	 */
	public VimConnection(String vimHost, String userName, String password)
			throws Exception {
		this(vimHost, userName, password, null);
	}

	/**
	 * The whole login sequence runs here, so any SSL, SOAP or login failure is thrown from the
	 * constructor and no usable object is returned.
	 */
	public VimConnection(String vimHost, String userName, String password,
			SSLContextInitializer sslContextInitializer) throws Exception {

		this.vimHost = vimHost;
		this.userName = userName;
		this.password = password;
		this.sslContextInitializer = sslContextInitializer;

		initAll();
	}

	/**
	 * Uses the SSLContextInitializer when one is set, else trusts all certificates and host names.
	 */
	protected void initSSL() throws Exception {
		if (sslContextInitializer != null) {
			// The default factory is static on HttpsURLConnection, so this setting applies to
			// every later HTTPS connection in the JVM, including those of other VimConnection
			// instances.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContextInitializer.initialize().getSocketFactory());
		} else {
			initSSL(true);
		}
	}

	private void initSSL(boolean ignoreCert) throws KeyManagementException,
			NoSuchAlgorithmException {

		final SSLContext sc = SSLContext.getInstance("SSL");
		final HostnameVerifier hv = new HostnameVerifier() {
			public boolean verify(String urlHostName, SSLSession session) {
				return true; // allow all
			}
		};

		// Create a trust manager that does not validate certificate chains
		TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

			public void checkClientTrusted(
					X509Certificate[] certs, String authType) {
			}

			public void checkServerTrusted(
					X509Certificate[] certs, String authType) {
			}
		} };

		sc.init(null, trustAllCerts, new SecureRandom());

		SSLSocketFactory sslSocketFactory = sc.getSocketFactory();

		HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);

		HttpsURLConnection.setDefaultHostnameVerifier(hv);

	}

	public VimPortType getVimPort() {
		return vimPort;
	}

	public ManagedObjectReference getViewManager() {
		return viewManager;
	}

	public ManagedObjectReference getRootFolder() {
		return rootFolder;
	}

	public ManagedObjectReference getPropertyCollector() {
		return propCollector;
	}

	public ManagedObjectReference getPerfManager() {
		return perfManager;
	}

	private void initSIMORef() {
		SIMO_REF.setType(STR_SERVICE_INSTANCE);
		SIMO_REF.setValue(STR_SERVICE_INSTANCE);
	}

	/**
	 * initSSL runs first so the socket factory is in place before the port makes any HTTPS call.
	 * The endpoint property replaces the address given in the WSDL with url, session maintenance
	 * makes the port reuse the login session cookie on later calls, and the request timeout is
	 * 3600000 ms, one hour.
	 */
	protected VimPortType initVimPort(String url) throws Exception {
		initSSL();

		URL wsdlURL = null;
		try {
			// When VimService was loaded from a directory, the WSDL resource is looked up
			// directly; otherwise, for example from a jar, the absolute path is resolved against
			// the base URL of the class's package.
			URL baseURL = VimService.class.getResource("");
			// use file based URL when loaded from the file system
			if (baseURL.getProtocol().equalsIgnoreCase("file")) {
				wsdlURL = new URL(
						VimService.class
								.getResource("/META-INF/wsdl/vimService.wsdl"),
						"");
			} else
				wsdlURL = new URL(baseURL, "/META-INF/wsdl/vimService.wsdl");

		} catch (MalformedURLException e) {
		}

		// The QName has to match the service name declared in the WSDL, or the port cannot be
		// created.
		VimService vimService = new VimService(wsdlURL, new QName(
				"urn:vim25Service", "VimService"));
		vimPort = vimService.getVimPort();
		((BindingProvider) vimPort).getRequestContext().put(
				BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
		((BindingProvider) vimPort).getRequestContext().put(
				BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);

		((BindingProvider) vimPort).getRequestContext().put(
				"com.sun.xml.ws.request.timeout", 3600000);
		return vimPort;
	}

	/**
	 * retrieveServiceContent needs SIMO_REF, and connect and the four init methods below read
	 * serviceContent, so these steps only work in this order.
	 */
	private void initAll() throws Exception {
		// sequence is important
		initSIMORef();

		// A bare host name such as vc01 is formatted into the https .../sdk pattern; a value that
		// starts with http is used unchanged as the full endpoint URL.
		if (vimHost.startsWith("http") || vimHost.startsWith("https"))
			vimPort = initVimPort(vimHost);
		else
			vimPort = initVimPort(String.format(VIM_HOST_URL, vimHost));

		initServiceContent();
		connect(userName, password);
		initPropertyCollector();
		initRootFolder();
		initViewManager();
		initPerfManager();
	}

	/**
	 * The null check means ServiceContent is fetched at most once per object.
	 */
	private void initServiceContent() throws RuntimeFaultFaultMsg {
		if (serviceContent == null)
			serviceContent = vimPort.retrieveServiceContent(SIMO_REF);
	}

	private void initPropertyCollector() {
		if (propCollector == null)
			propCollector = serviceContent.getPropertyCollector();
	}

	private void initRootFolder() {
		if (rootFolder == null)
			rootFolder = serviceContent.getRootFolder();
	}

	private void initViewManager() {
		if (viewManager == null)
			viewManager = serviceContent.getViewManager();
	}

	private void initPerfManager() {
		if (perfManager == null)
			perfManager = serviceContent.getPerfManager();
	}

	/**
	 * Logs in through the session manager taken from ServiceContent; the session is then kept on
	 * the port for later calls.
	 */
	public void connect(String uname, String pword)
			throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg,
			RuntimeFaultFaultMsg {
		vimPort.login(serviceContent.getSessionManager(), uname, pword, null);
	}

	/**
	 * Ends the session; the port and the cached references stay set afterwards.
	 */
	public void disconnect() throws Exception {

		vimPort.logout(serviceContent.getSessionManager());
	}

   /**
    * Returns the VC ID (instance uuid)
    *
    * @return VC ID
    */
	public String getServiceId() {
		// The instance UUID comes from the cached AboutInfo in ServiceContent, so no server call
		// is made.
		if (serviceContent != null) {
         return serviceContent.getAbout().getInstanceUuid();
		}
		else {
		   return null;
		}

	}

}
