/*
 * Turns each bin of performance samples for one entity into OpenTSDB put lines. A tag map is built
 * once per bin from the bracketed entity name and the bin's fields. Each sample's UTC timestamp is
 * then rounded down to the bin interval and sent through TsdbClient under the bin's counter name.
 * Any failure in a bin is logged rather than thrown, and the remaining samples of that bin are
 * skipped.
 */
package com.vmware.ee.statsfeeder.opentsdb;

import com.vmware.ee.statsfeeder.ExecutionContext;
import com.vmware.ee.statsfeeder.PerfMetricSet;
import com.vmware.ee.statsfeeder.StatsExecutionContextAware;
import com.vmware.ee.statsfeeder.StatsListReceiver;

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

public class TsdbStatsReceiver
        implements
            StatsListReceiver,
            StatsExecutionContextAware {

    Log logger = LogFactory.getLog(TsdbStatsReceiver.class);
    private String name;
    private String timezone;
    /**
     * Set only by the two-argument constructor.
     */
    private TsdbClient client;

    public TsdbStatsReceiver() {
    }

    public TsdbStatsReceiver(String name, Properties props) {
        this.name = name;
        // Defaults to UTC.
        timezone = props.getProperty("timezone", "UTC");
        // Has no default, so a missing server property reaches TsdbClient as a null host.
        String server = props.getProperty("server");
        // Defaults to 4242. A non-numeric port throws NumberFormatException.
        int port = Integer.parseInt(props.getProperty("port", "4242"));
        client = new TsdbClient(server, port);
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /*
     * Rounds the timestamp down to a multiple of the sampling interval (in seconds).
     */
    private Date fixDate(Date initial, int interval) {
        long ts = initial.getTime();
        // Both values are in milliseconds, so interval 20 turns 1700000012345 into 1700000000000.
        // An interval of 0 throws ArithmeticException.
        ts = ts / (interval * 1000) * (interval * 1000);
        return new Date(ts);
    }

    @Override
    public void setExecutionContext(ExecutionContext context) {

    }

    @Override
    public void receiveStats(String entityName, PerfMetricSet bin) {

        if (bin != null) {
            // Sample timestamps are read as UTC, with a literal Z.
            SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            SDF.setTimeZone(TimeZone.getTimeZone("UTC"));

            SimpleDateFormat ODF = new SimpleDateFormat(timezone.equalsIgnoreCase("UTC") ? "yyyy-MM-dd'T'HH:mm:ss'Z'"
                    : "yyyy-MM-dd'T'HH:mm:ssz");
            ODF.setTimeZone(TimeZone.getTimeZone(timezone));
            try {
                Iterator<PerfMetricSet.PerfMetric> metrics = bin.getMetrics();
                Map<String, String> tags = new HashMap<String, String>();
                // Splits on either bracket: "dc1[vm 01]VirtualMachine" gives {"dc1", "vm 01",
                // "VirtualMachine"}. Fewer than three tokens throws, and the throw is logged
                // below.
                String[] tokens = parseEntity(entityName);
                // Only the first three tokens are used, and any later ones are ignored.
                tags.put("container", tokens[0]);
                tags.put("type", tokens[2]);
                // Spaces become underscores. TsdbClient encodes any remaining illegal characters.
                tags.put("name", encodeTag(tokens[1]));
                tags.put("instance", bin.getInstanceId());
                tags.put("interval", bin.getInterval() + "");
                tags.put("id", bin.getId());
                // The same tag map is sent with every sample of this bin.
                tags.put("unit", bin.getStatType());

                while (metrics.hasNext()) {
                    PerfMetricSet.PerfMetric sample = metrics.next();

                    // A timestamp that does not match the pattern throws ParseException, which
                    // ends the bin. Samples already written stay written.
                    Date timestamp = fixDate(SDF.parse(sample.getTimestamp()), bin.getInterval());

                    // TsdbClient drops tags whose value is null or empty, such as a null instance
                    // id, and truncates the date to whole seconds.
                    client.write(bin.getCounterName(), timestamp, sample.getValue(), tags);
                }
            } catch (Throwable t) {
                // This also catches WriteFailureException once TsdbClient runs out of retries.
                logger.error("Error processing entity stats ", t);
            }
        }
    }

    private String encodeTag(String str) {
        // Only plain spaces change, and tabs and other characters pass through unchanged.
        return str.replaceAll(" ", "_");
    }

    private String[] parseEntity(String entityName) {
        List<String> items = new ArrayList<String>();
        // The delimiter is a regex character class that matches a single '[' or ']'.
        Scanner s = new Scanner(entityName).useDelimiter("[\\[\\]]");
        while (s.hasNext()) {
            items.add(s.next());
        }
        return items.toArray(new String[items.size()]);
    }

}
