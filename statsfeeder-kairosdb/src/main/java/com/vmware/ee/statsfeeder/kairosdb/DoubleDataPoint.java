/*
 * A datapoint whose value is boxed to a Double, which DataPointSerializer writes with its
 * fraction.
 */
package com.vmware.ee.statsfeeder.kairosdb;

public class DoubleDataPoint extends DataPoint {
	private final double value;

	public DoubleDataPoint(long timestamp, double value) {
		super(timestamp);
		this.value = value;
	}

	@Override
	public Number getValue() {
		return value;
	}
}
