/*
 * Turns each received set of performance samples into one '#'-delimited text line and writes it
 * through a dedicated log4j logger whose DailyRollingFileAppender starts a new file every hour.
 * The constructors settle the receiver name, output file, time zone and the static size and count
 * settings, then call initFileWriter, which builds the output logger. receiveStats relies on that
 * logger. It formats the sample timestamps in the configured zone and logs failures instead of
 * throwing them.
 */
package com.vmware.ee.statsfeeder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Stats Receiver that writes output to a CSV file.
 */

public class CSVFileStatsReceiver implements StatsListReceiver, StatsExecutionContextAware {
	Log logger = LogFactory.getLog(CSVFileStatsReceiver.class);

	Logger output = null;
	private String fileName = "stats.csv";
	/**
	 * Fields in order: entity name joined to the instance id, counter name, start time, end time,
	 * sample count, and the sample values joined with commas.
	 */
	private static String fileEntry = "%s#%s#%s#%s#numSamples-%d#%s";  // delimited by #

	private static int maxFileSize = 1000;
	private static int maxFileCount = 10;

	private String name;
	private String timezone = "UTC";
	
	public CSVFileStatsReceiver() {
		initFileWriter(fileName); 
	}

	public CSVFileStatsReceiver(String name, Properties props) {
		this.name = name;
		// The output.override system property wins over the "file" property, and that wins over
		// the default "stats.csv".
		fileName = System.getProperty("output.override",
					props.getProperty("file", fileName));
		System.out.println("Sending output to ["+fileName+"]");
		timezone = props.getProperty("timezone", "UTC");
		System.out.println("Setting output TimeZone to ["+timezone+"]");
		maxFileSize = Integer.parseInt(props.getProperty("maxFileSize", "1000"));
		maxFileCount = Integer.parseInt(props.getProperty("maxFileCount", "10"));
		initFileWriter(fileName);
	}
	public CSVFileStatsReceiver(String fileName) {
		if(fileName != null) 
			this.fileName = fileName;
		initFileWriter(this.fileName); 
	}		

	/**
	 * Relies on name being set beforehand; the no-argument and file-name constructors leave it
	 * null, so their logger is keyed by the file name.
	 */
	private void initFileWriter(String fileName) {
		Logger rootLogger = Logger.getRootLogger();
		try {
			// Each receiver name (the file name for an unnamed receiver) gets its own log4j logger.
			// Turning additivity off keeps CSV lines out of the root logger's appenders, and %m%n
			// writes only the line itself.
			Logger csvLogger = rootLogger.getLoggerRepository().getLogger(name != null ? name : fileName);
			csvLogger.setAdditivity(false);
			csvLogger.setLevel(Level.INFO);
			PatternLayout layout = new PatternLayout("%m%n");
			// The date pattern rolls the file every hour, renaming the finished file with a
			// ".yyyy-MM-dd-HH" suffix.
			DailyRollingFileAppender ap = new DailyRollingFileAppender(layout,fileName,"'.'yyyy-MM-dd-HH"); 
			ap.setImmediateFlush(true);
			ap.setAppend(true);
			ap.setThreshold(Level.INFO);
			csvLogger.addAppender(ap);
			output = csvLogger;
		} catch (IOException e) {
			// Rethrown unchecked so a receiver whose file cannot be opened fails in its
			// constructor.
			throw new IllegalStateException("Cannot open output file [" + fileName + "]", e);
		}
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getName() { return name; }

	/**
	 * Rounds the time down to a multiple of interval seconds, e.g. interval 20 and 1000047123 ms
	 * give 1000040000 ms; an interval of 0 divides by zero.
	 */
	private Date fixDate(Date initial, int interval) {
		long ts = initial.getTime();
		ts = ts / (interval * 1000) * (interval * 1000);
		return new Date(ts);
	}
	
	public void setExecutionContext(ExecutionContext context) {
		// do nothing
	}
	
	public void receiveStats(String entityName, PerfMetricSet bin) {
		if (bin == null) return;

		
		// Incoming timestamps are parsed as UTC with a literal Z, while ODF writes them in the
		// configured zone, using a zone abbreviation unless that zone is UTC.
		SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat ODF = new SimpleDateFormat(timezone.equalsIgnoreCase("UTC")?"yyyy-MM-dd'T'HH:mm:ss'Z'":"yyyy-MM-dd'T'HH:mm:ssz");
		ODF.setTimeZone(TimeZone.getTimeZone(timezone));
		
		StringBuffer values = new StringBuffer();
		String entityNameStr = entityName+"-"+bin.getInstanceId();
		String startDate = null;
		String endDate = null;
		
		try {
			Iterator<PerfMetricSet.PerfMetric> metrics = bin.getMetrics();
			while (metrics.hasNext()) {
				PerfMetricSet.PerfMetric sample = metrics.next();
				// The first sample gives the start time and the last gives the end, so the line
				// follows the iterator's order.
				if(startDate == null) startDate = sample.getTimestamp();
				endDate = sample.getTimestamp();
				if(values.length()>0) values.append(",");
				values.append(sample.getValue());
			}

			// With no samples both dates stay null, and the line carries empty date fields and an
			// empty value list.
			Date ds = startDate!=null?fixDate(SDF.parse(startDate), bin.getInterval()):null;
			Date de = endDate!=null?fixDate(SDF.parse(endDate), bin.getInterval()):null;
			String fileEntryStr = String.format(fileEntry, entityNameStr, bin.getCounterName(),
					startDate!=null?ODF.format(ds):"", endDate!=null?ODF.format(de):"", 
					bin.size(), values);

			output.info(fileEntryStr);
		} catch (Throwable t) {
			logger.error("Error processing entity stats ", t);
		}
	}



}
