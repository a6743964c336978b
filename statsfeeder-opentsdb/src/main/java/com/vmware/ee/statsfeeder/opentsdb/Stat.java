package com.vmware.ee.statsfeeder.opentsdb;

import java.text.ParseException;

public class Stat {
	private String name;
	private long timestamp;
	private String value;
	private String tags;

	public Stat(String statName, String timestamp, String value, String tags) {
		this.name = statName;
		// A timestamp that is not a whole number throws NumberFormatException here.
		this.timestamp = Long.parseLong(timestamp);
		this.value = value;
		this.tags = tags;
	}

	public String getMetric() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getTags() {
		return tags;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Converts a suitably formatted TSDB statistic into a Stat object.
	 */
	public static Stat parse(String line)
			throws ParseException {
		// Fields must be separated by single spaces. The fourth field holds all the line's tags
		// as written. A line with fewer than four fields throws
		// ArrayIndexOutOfBoundsException, not ParseException.
		String[] fields = line.split(" ", 4);

		return new Stat(fields[0], fields[1], fields[2], fields[3]);
	}

	@Override
	public String toString() {
		return String.format("%s %s %s %s", name, timestamp + "", value, tags);
	}
}
