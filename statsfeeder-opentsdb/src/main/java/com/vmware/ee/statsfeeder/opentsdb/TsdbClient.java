package com.vmware.ee.statsfeeder.opentsdb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.client.Address;
import org.eclipse.jetty.client.ContentExchange;
import org.eclipse.jetty.client.HttpClient;

/**
 * A simple TSDB client.
 *
 * Utilizes 2 protocol, socket for puts and HTTP for gets
 */
public class TsdbClient {

	private HttpClient client;
	private Socket socket;
	private String host;
	private int port;
	private Log logger = LogFactory.getLog(TsdbClient.class);
	/**
	 * Caps reconnect attempts: retry counts 0 through 10 may reconnect, and 11 throws.
	 */
	private static final int MAX_RETRIES = 10;

	public TsdbClient(String host) {
		this.host = host;
		this.port = 4242;
	}

	public TsdbClient(String host, int port) {
		this(host);
		this.port = port;
	}

	/*
	 * WRITE
	 */

	public void write(String metric, Date timestamp, String value, Map<String, String> tags) {
		writeWithNesting(0, metric, timestamp, value, tags);
	}

	/**
	 * Retries by recursion, resending the same line after each reconnect.
	 */
	private void writeWithNesting(int retry, String metric, Date timestamp, String value, Map<String, String> tags) {
		if (socket == null) {
			if (retry > MAX_RETRIES) {
				throw new WriteFailureException(String.format("Failed to right to TSDB, after %d retries",  retry));
			}
			reconnect();
			retry++;
			writeWithNesting(retry, metric, timestamp, value, tags);
		} else {
			// Whole seconds, truncated: 1700000000999 ms becomes 1700000000.
			final long timeInSecondsSinceEpoch = timestamp.getTime() / 1000L;

			StringBuffer sb = new StringBuffer();

			// Builds one put command: "put <metric> <seconds> <value>", then " key=value" per tag,
			// then a newline.
			sb.append(String.format("put %s %s %s", metric, ""+timeInSecondsSinceEpoch, value));

			for (Map.Entry<String,String> entry : tags.entrySet()) {
				// Tags with a null or empty value are left out of the line.
				if (entry.getValue() == null || entry.getValue().length() <= 0) {
					continue;
				}
				sb.append(
						String.format(
								" %s=%s",
								safeString(entry.getKey()),
								safeString(entry.getValue())
						));
			}

			// Each put is one newline-terminated line.
			sb.append("\n");

			try {
				// Bytes use the platform default charset. Tag keys and values pass through
				// safeString, but metric and value do not.
				socket.getOutputStream().write(sb.toString().getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				// Closes the broken socket, opens a fresh one and resends, until the retry limit.
				// If reconnect fails, the socket is null and the limit above applies.
				try {
					socket.close();
				} catch (IOException ce) {
					// squash
				}
				reconnect();
				retry++;
				if (retry > MAX_RETRIES) {
					throw new WriteFailureException(String.format("Failed to right to TSDB, after %d retries",  retry));
				}
				writeWithNesting(retry, metric, timestamp, value, tags);
			}
		}
	}

	/*
	 * READ
	 */

	public Collection<Stat> query(String metric, Date start, Date end, String aggregator, String tags) {

		// Created on the first query, then reused until destroy.
		if (client == null) {
			client = new HttpClient();
			client.setConnectorType(HttpClient.CONNECTOR_SELECT_CHANNEL);
			try {
				client.start();
			} catch (Exception e) {
				throw new ReadFailureException("Failed to connect to server");
			}
		}
		// Blocks the caller until the response callback signals completion or the wait times out.
		final Object lock = new Object();
		final boolean[] complete = { false };
		final List<Stat> results = new ArrayList<Stat>();

		try {
			ContentExchange exchange = new ContentExchange() {

				@Override
				protected void onResponseComplete() throws IOException {
					super.onResponseComplete();

					String responseContent = this.getResponseContent();

					// Only a 200 body is parsed. Any other status leaves results empty.
					if (this.getResponseStatus() == 200) {

						BufferedReader br = new BufferedReader(new StringReader(responseContent));
						String line = null;

						// Expects one stat per line in "metric timestamp value tags" form,
						// matching Stat.parse.
						while ((line = br.readLine()) != null) {
							try {
								Stat s = Stat.parse(line);
								results.add(s);
							} catch (Exception e) {
								// squash malformed stats
							}
						}
					}
					// Marks completion and notifies on every status so the waiting caller always
					// wakes, or does not wait when the response came first.
					synchronized (lock) {
						complete[0] = true;
						lock.notify();
					}
				}
			};

			// No time zone is set, so start and end are formatted in the JVM default zone.
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss");

			String startq = df.format(start);
			String endq = df.format(end);

			exchange.setMethod("GET");
			exchange.setAddress(new Address(host, port));
			// With aggregator "sum", metric "cpu" and tags "host=a", the query part is
			// "m=sum:cpu{host=a}&ascii".
			exchange.setURI(String.format("/q?start=%s&end=%s&m=%s:%s{%s}&ascii", startq, endq, aggregator,
					metric, tags));
			client.send(exchange);
			synchronized (lock) {
				try {
					// Waits at most 30 seconds. An interrupt ends the wait early and is swallowed.
					if (!complete[0]) {
						lock.wait(30000);
					}
				} catch (InterruptedException e) {
				}
			}

			// A status other than 200 raises ReadFailureException instead of returning results.
			if (exchange.getResponseStatus() != 200) {
				throw new ReadFailureException("Bad HTTP status " + exchange.getStatus());
			}

			return results;

		} catch (IOException ioe) {
			throw new ReadFailureException("Failed to receive results of query", ioe);
		}
	}

	/*
	 * CLOSE and DESTROY
	 */

	public void close() {
		destroy();
	}

	/**
	 * Lets a container release the socket and the HTTP client. close() does the same.
	 */
	@PreDestroy
	private void destroy() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// squash
			}
		}

		if (client != null) {
			try {
				client.stop();
			} catch (Exception e) {
				// squash
			}
		}
	}

	/**
	 * An unknown host fails at once. Other I/O errors leave the socket null so the caller's retry
	 * limit applies.
	 */
	private void reconnect() {
		try {
			socket = new Socket(host, port);
		} catch (UnknownHostException e) {
			throw new WriteFailureException("Unknown OpenTSDB host", e);
		} catch (IOException e) {
			socket = null;
		}
	}


	/**
	 * Attempts to clean up a string to use as a metric name, tagk/v
	 * Allowed characters are:
	 *  a-z A-Z 0-9 - _ . /
	 * Any other string is URL-encoded with '%' replaced by "/x", and the '+' of a space and any
	 * '*' written the same way as "/x20" and "/x2A".
	 * @param item The string to clean up
	 * @return A clean string
	 */
	static String safeString(final String item) {
		try {
			validateString(item, item);
			return item;
		} catch (IllegalArgumentException e) {
			// For example, "a b" encodes to "a+b" and becomes "a/x20b", while "a:b" encodes to
			// "a%3Ab" and becomes "a/x3Ab".
			String tmp = URLEncoder.encode(item);
			return tmp.replaceAll("%", "/x").replace("+", "/x20").replace("*", "/x2A");
		}
	}
	/**
	 * what is used only in the exception message. A null string is rejected.
	 */
	static void validateString(final String what, final String s) {
		if (s == null) {
			throw new IllegalArgumentException("Invalid " + what + ": null");
		}
		final int n = s.length();
		for (int i = 0; i < n; i++) {
			final char c = s.charAt(i);
			if (!(('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') || ('0' <= c && c <= '9') || c == '-'
					|| c == '_' || c == '.' || c == '/')) {
				throw new IllegalArgumentException("Invalid " + what + " (\"" + s + "\"): illegal character: " + c);
			}
		}
	}
}
