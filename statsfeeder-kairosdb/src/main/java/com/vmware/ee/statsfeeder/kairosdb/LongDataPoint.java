/*
 * A datapoint whose value is boxed to a Long, which DataPointSerializer writes as a whole number.
 */
package com.vmware.ee.statsfeeder.kairosdb;

public class LongDataPoint extends DataPoint {
	private final long value;

	public LongDataPoint(long timestamp, long value) {
		super(timestamp);
		this.value = value;
	}

	@Override
	public Number getValue() {
		return value;
	}
}
