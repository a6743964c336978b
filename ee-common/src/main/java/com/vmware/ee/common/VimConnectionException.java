/*
 * Unchecked exception with an optional message and cause, so methods need not declare it in a
 * throws clause.
 */
package com.vmware.ee.common;

public class VimConnectionException extends RuntimeException {

	public VimConnectionException() {

	}

	public VimConnectionException(String msg) {
		super(msg);
	}

	public VimConnectionException(String msg, Throwable t) {
		super(msg, t);
	}
}
