/*
 * Holds one named series with its tags and a growing list of long or double datapoints; the add
 * methods return the same instance so calls can be chained, and Jackson writes the fields out as
 * JSON.
 */
package com.vmware.ee.statsfeeder.kairosdb;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Metric {
	private final String name;
	/**
	 * Serialized under the key "datapoints" through DataPointSerializer instead of the default
	 * list form.
	 */
	@JsonSerialize(using=DataPointSerializer.class)
	@JsonProperty("datapoints")
	private final List<DataPoint> datapoints;
	private final Map<String, String> tags;

	public Metric(String name) {
		this.name = name;
		this.datapoints = new ArrayList<DataPoint>();
		this.tags = new HashMap<String, String>();
	}

	public String getName() {
		return name;
	}

	/**
	 * A tag with the same name replaces the earlier value.
	 */
	public Metric addTag(String name, String value) {
		tags.put(name, value);
		return this;
	}
	
	public Metric addTags(Map<String, String> newTags) {
		tags.putAll(newTags);
		return this;
	}

	public Map<String, String> getTags() {
		return tags;
	}

	public Metric addDatapoint(long timestamp, long value) {
		datapoints.add(new LongDataPoint(timestamp, value));
		return this;
	}

	/**
	 * Timestamps the value with the current system time in milliseconds.
	 */
	public Metric addDatapoint(long value) {
		datapoints.add(new LongDataPoint(System.currentTimeMillis(), value));
		return this;
	}

	public Metric addDatapoint(long timestamp, double value) {
		datapoints.add(new DoubleDataPoint(timestamp, value));
		return this;
	}
	
	public Metric addDatapoint(double value) {
		datapoints.add(new DoubleDataPoint(System.currentTimeMillis() , value));
		return this;
	}

	public List<DataPoint> getDatapoints() {
		return datapoints;
	}

}
