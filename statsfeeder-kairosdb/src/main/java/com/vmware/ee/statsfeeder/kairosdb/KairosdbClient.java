package com.vmware.ee.statsfeeder.kairosdb;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpMethod;

/**
 * 
 * Client to write metrics into KairosDB over HTTP.
 * 
 * Errors are reported as KairosdbException, which is a runtime exception.
 * 
 */
public class KairosdbClient {
	private HttpClient client;
	private Socket socket;

	private final String host;
	private int port;

	private final Log logger = LogFactory.getLog(KairosdbClient.class);

	/**
	 * Upper bound on the retry count, checked before each retry.
	 */
	private static final int MAX_RETRIES = 10;

	/**
	 * Creates a client for the Kairosdb server that is running on the given
	 * host and port. Port defaults to 8080.
	 * 
	 * @param host
	 *            KairosDb host.
	 * 
	 */
	public KairosdbClient(String host) {
		this.host = host;
		this.port = 8080;
	}

	/**
	 * Creates a client for the Kairosdb server that is running on the given
	 * host and port.
	 * 
	 * @param host
	 *            KairosDb host.
	 * @param port
	 *            KairosDb port.
	 */
	public KairosdbClient(String host, int port) {
		this(host);
		this.port = port;
	}

	/**
	 * If necessary, this method will create and start the HTTP client. If it
	 * cannot be started an exception is thrown.
	 * 
	 * @return HTTPclient
	 */
	private synchronized HttpClient getClient() {
		// The client is created and started when none is set, then reused; synchronized so
		// concurrent writers share one instance.
		if (client == null) {
			client = new HttpClient();
			try {
				client.start();
			} catch (Exception e) {
				client = null;
				throw new KairosdbException("Failed to connect to server");
			}
		}
		return client;
	}

	/**
	 * Writes the metrics to KairosDB.
	 * 
	 * @param builder
	 *            metrics to write
	 */
	public void write(MetricBuilder builder) {
		writeWithNesting(0, builder);
	}

	private void writeWithNesting(int retry, MetricBuilder builder) {
		HttpClient httpClient = getClient();
		if (httpClient == null) {
			if (retry > MAX_RETRIES) {
				throw new KairosdbException(
						String.format(
								"Failed to write to TSDB, after %d retries",
								retry));
			}
			reconnect();
			retry++;
			writeWithNesting(retry, builder);
		} else {
			try {
				ContentResponse response = httpClient.newRequest(
						new URI("http", null, host, port,
								"/api/v1/datapoints", null, null)).method(
						HttpMethod.POST).content(
						new StringContentProvider(builder.toJson()))
						.timeout(30, TimeUnit.SECONDS).send();
				// The datapoints endpoint is expected to answer 204; any other status is thrown,
				// not retried.
				if (response.getStatus() != 204) {
					throw new KairosdbException("Bad HTTP status "
							+ response.getStatus());
				}
			} catch (IOException e) {
				// An I/O failure stops the client and resends the same builder with the retry
				// count increased, until the retry limit.
				reconnect();
				retry++;
				if (retry > MAX_RETRIES) {
					throw new KairosdbException(String.format("Failed to write to TSDB, after %d retries", retry), e);
				}
				writeWithNesting(retry, builder);
			} catch (URISyntaxException e) {
				throw new KairosdbException("Unable to parse URI", e);
			} catch (InterruptedException e) {
				throw new KairosdbException(
						"The thread waiting for a HTTP response was interrupted",
						e);
			} catch (ExecutionException e) {
				throw new KairosdbException("Failed to recieve a reponse", e);
			} catch (TimeoutException e) {
				throw new KairosdbException(
						"Waiting for an HTTP reponse timed out", e);
			}
		}
	}

	/**
	 * Closes the connection to the Kairosdb server.
	 */
	public void close() {
		destroy();
	}

	/**
	 * Lifecycle services method
	 */
	@PreDestroy
	private void destroy() {
		// Close errors are swallowed so both the socket and the HTTP client get a stop attempt.
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		if (client != null) {
			try {
				client.stop();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stops the client and clears the field, so getClient builds a new one.
	 */
	private synchronized void reconnect() {
		if (client != null) {
			try {
				client.stop();
			} catch (Exception e) {
			}
			client = null;
		}
	}

	/**
	 * Returns s unchanged when every character is allowed; otherwise URL-encodes it and turns each
	 * '%' into "/x", e.g. "a b:c" becomes "a+b/x3Ac".
	 */
	static String safeString(String s) {
		try {
			validateString(s, s);
			return s;
		} catch (IllegalArgumentException iae) {
			String tmp = URLEncoder.encode(s);
			return tmp.replaceAll("%", "/x");
		}
	}

	// Checks that s only contains letters, digits, '-', '_', '.' and '/';
	// `what' names the value in the error message
	static void validateString(final String what, final String s) {
		// Null is rejected before the character scan; an empty string passes.
		if (s == null) {
			throw new IllegalArgumentException("Invalid " + what + ": null");
		}
		final int n = s.length();
		for (int i = 0; i < n; i++) {
			final char c = s.charAt(i);
			if (!(('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z')
					|| ('0' <= c && c <= '9') || c == '-' || c == '_'
					|| c == '.' || c == '/')) {
				throw new IllegalArgumentException("Invalid " + what + " (\""
						+ s + "\"): illegal character: " + c);
			}
		}
	}
}
