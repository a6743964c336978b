package com.vmware.ee.statsfeeder.kairosdb;

/**
 * One sample of a Metric: a timestamp in milliseconds and its value.
 */
public abstract class DataPoint {
	private final long timestamp;

	protected DataPoint(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public abstract Number getValue();
}
