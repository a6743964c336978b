/*
 * Turns one performance-metric set for an entity into a single KairosDB metric and writes it. Tags
 * come from the bracketed entity name, the set's own fields and the connection's service id. That
 * id is read from the execution context, which must be set before stats arrive. Each sample
 * becomes one datapoint, and any failure in a batch is logged rather than thrown.
 */
package com.vmware.ee.statsfeeder.kairosdb;

import com.vmware.ee.statsfeeder.ExecutionContext;
import com.vmware.ee.statsfeeder.PerfMetricSet;
import com.vmware.ee.statsfeeder.StatsExecutionContextAware;
import com.vmware.ee.statsfeeder.StatsListReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KairosdbStatsReceiver implements StatsListReceiver, StatsExecutionContextAware {

	Log logger = LogFactory.getLog(KairosdbStatsReceiver.class);
	
	private String name;
	private String timezone;
	
	private KairosdbClient client;
	
	private boolean excludeMissingData;
	
	private ExecutionContext context;
	
	public KairosdbStatsReceiver() {
	}
	
	/**
	 * Reads server, port (default 8080), timezone (default UTC) and excludeMissingData (default
	 * false); a non-numeric port throws NumberFormatException here.
	 */
	public KairosdbStatsReceiver(String name, Properties props) {
		this.name = name;
	
		this.excludeMissingData = Boolean.valueOf(props.getProperty("excludeMissingData", "false"));
		this.timezone = props.getProperty("timezone", "UTC");
		String server = props.getProperty("server");
		int port = Integer.parseInt(props.getProperty("port", "8080"));
		this.client = new KairosdbClient(server, port);
	}

	
	
	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String getName() {
		return name;
	}

	public boolean getExcludeMissingData() {
		return excludeMissingData;
	}

	private Date fixDate(Date initial, int interval) {

		long ts = initial.getTime();

		// Round down to a multiple of the interval (in seconds)
		ts = ts / (interval * 1000) * (interval * 1000);

		return new Date(ts);

	}

	public void setExecutionContext(ExecutionContext context) {
		this.context = context;
	}
	
	public void receiveStats(String entityName, PerfMetricSet bin) {
		if (bin != null) {
			try {
				Iterator<PerfMetricSet.PerfMetric> metrics = bin.getMetrics();

				Map<String, String> tags = new HashMap<String, String>();
				
				// Splits on each '[' and ']', so "host[vm1]VirtualMachine" yields container
				// "host", name "vm1" and type "VirtualMachine"; fewer than three tokens throws,
				// and the batch is only logged.
				String[] tokens = parseEntity(entityName);
				
				tags.put("container", tokens[0]);
				tags.put("type", tokens[2]);
				tags.put("name", tokens[1]);
				
				// An empty or null instance id becomes "all"; colons become dots, so "a:b" is
				// tagged "a.b".
				tags.put("instance", bin.getInstanceId() != null && bin.getInstanceId().length() > 0 ? bin.getInstanceId().replace(":", ".") : "all");
				tags.put("interval", bin.getInterval() + "");
				tags.put("id", bin.getId());
				tags.put("unit", bin.getStatType());
				tags.put("vcenter", context.getConnection().getServiceId());
				
				MetricBuilder builder = MetricBuilder.builder();
				String counterName = bin.getCounterName();
				// The metric is created here with its tags, and the loop's addOrUpdateMetric finds
				// this same object, so every datapoint shares these tags.
				builder.addMetric(counterName).addTags(tags);

				while (metrics.hasNext()) {
					PerfMetricSet.PerfMetric sample = metrics.next();
					// A non-integer value throws and drops the whole batch, because nothing is
					// written before the loop ends.
					Long value = Long.parseLong(sample.getValue());

					if (value < 0 && excludeMissingData) {
						continue;
					}
					// Percent values are divided by 100 and stored as doubles, so 4250 becomes
					// 42.5.
					if (bin.getStatType().equalsIgnoreCase("percent")) {
						builder.addOrUpdateMetric(counterName).addDatapoint(timestampAsMilliseconds(sample.getTimestamp()), value / 100.0);
					} else {
						builder.addOrUpdateMetric(counterName).addDatapoint(timestampAsMilliseconds(sample.getTimestamp()), value.longValue());
					}
				}

				client.write(builder);
				
				
			} catch (Throwable t) {
				logger.error("Error processing entity stats ", t);
			}
		}

	}

	private String encodeTag(String str) {
		return str.replaceAll(" ", "_");
	}

	private String[] parseEntity(String entityName) {

		List<String> items = new ArrayList<String>();
		Scanner s = new Scanner(entityName).useDelimiter("[\\[\\]]");

		while (s.hasNext()) {
			items.add(s.next());
		}

		return items.toArray(new String[items.size()]);
	}
	
	/**
	 * Parses timestamps in the form yyyy-MM-dd'T'HH:mm:ss with a literal Z as UTC; a new formatter
	 * is built on every call.
	 */
	private long timestampAsMilliseconds(String timestamp) throws ParseException {
		final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
		return SDF.parse(timestamp).getTime();
	}
	
}
