/*
 * Unchecked exception that KairosdbClient throws for connection, HTTP status and retry failures,
 * so callers need not declare it.
 */
package com.vmware.ee.statsfeeder.kairosdb;

public class KairosdbException extends RuntimeException {

	public KairosdbException() {
		super();
	}

	public KairosdbException(String msg) {
		super(msg);
	}

	public KairosdbException(String msg, Throwable t) {
		super(msg, t);
	}

	public KairosdbException(Throwable t) {
		super(t);
	}

}
