/*
 * Unchecked exception that TsdbClient throws when a write passes its reconnect retry limit or the
 * OpenTSDB host name cannot be resolved.
 */
package com.vmware.ee.statsfeeder.opentsdb;

/**
 * General failure in the TSDB client
 */
public class WriteFailureException extends RuntimeException {

	public WriteFailureException() {
		super();
	}
	public WriteFailureException(String msg) {
		super(msg);
	}
	public WriteFailureException(String msg, Throwable t) {
		super(msg, t);
	}
	public WriteFailureException(Throwable t) {
		super(t);
	}

}
