/*
 * Unchecked exception that TsdbClient.query throws when its HTTP client cannot start, the response
 * status is not 200, or an IOException occurs.
 */
package com.vmware.ee.statsfeeder.opentsdb;

/**
 * A failure in the TSDB client.
 */
public class ReadFailureException
		extends
			RuntimeException {

	public ReadFailureException() {
	}

	public ReadFailureException(String msg) {
		super(msg);
	}

	public ReadFailureException(String msg, Throwable t) {
		super(msg, t);
	}

	public ReadFailureException(Throwable t) {
		super(t);
	}
}
