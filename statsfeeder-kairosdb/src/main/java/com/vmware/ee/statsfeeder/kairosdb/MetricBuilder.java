/*
 * Collects metrics keyed by name and serializes them together as one JSON array for a single
 * write.
 */
package com.vmware.ee.statsfeeder.kairosdb;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class MetricBuilder {

	public static MetricBuilder builder() {
		return new MetricBuilder();
	}

	private final Map<String, Metric> metrics;

	private MetricBuilder() {
		metrics = new HashMap<String, Metric>();
	}

	/**
	 * Returns the metric already held under this name, or creates an empty one if there is none.
	 */
	public Metric addOrUpdateMetric(String name) {
		Metric m = metrics.get(name);
		if (m == null) {
			return addMetric(name);
		} else {
			return m;
		}
	}

	/**
	 * Replaces any metric of the same name, dropping its tags and datapoints.
	 */
	public Metric addMetric(String name) {
		Metric m = new Metric(name);
		metrics.put(name, m);
		return m;
	}

	public Collection<Metric> getMetrics() {
		return metrics.values();
	}

	public String toJson() throws IOException {
		ObjectMapper mapper = new ObjectMapper();

		StringWriter writer = new StringWriter();
		mapper.writeValue(writer, metrics.values());

		return writer.toString();
	}

}
