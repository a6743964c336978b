/*
 * End-to-end test of the KairosDB receiver. A one-shot run feeds it and a CSV file receiver side
 * by side, and each CSV line is then matched to the JSON body posted for the same counter and
 * instance. A local HTTP server keeps every posted body and answers with the status the test
 * picks, so both a success and an error status can be checked.
 */
package com.vmware.ee.statsfeeder.kairosdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.vmware.ee.statsfeeder.CSVFileStatsReceiver;
import com.vmware.ee.statsfeeder.ExecutionContext;
import com.vmware.ee.statsfeeder.StatsFeeder;
import com.vmware.ee.statsfeeder.StatsFeederFactory;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The receiver fed by a one-shot run against the stand-in vCenter, posting to an HTTP server in
 * the test that keeps the bodies.
 */
public class KairosdbStatsReceiverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> bodies = new ArrayList<String>();
    private HttpServer server;

    private StatsFeeder run(final int status) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // config.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/api/v1/datapoints", exchange -> {
            synchronized (bodies) {
                // Bodies are added from the server's handler, so each add is synchronized on the
                // list.
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            }
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        File config = tmp.newFile();
        // feeder false makes start run one round and wait for it, so the bodies and the CSV file
        // are complete when run returns. maxSamples 2 gives two points per series, and the UTC
        // timezone keeps the CSV times comparable with the UTC parser below.
        Files.write(config.toPath(), ("<config><feeder>false</feeder><timezone>UTC</timezone><receivers><receiver><name>kairos</name>"
                + "<class>" + KairosdbStatsReceiver.class.getName() + "</class><properties>"
                + "<property><name>server</name><value>localhost</value></property>"
                + "<property><name>port</name><value>" + server.getAddress().getPort() + "</value></property>"
                + "</properties></receiver><receiver><name>csv</name><class>" + CSVFileStatsReceiver.class.getName()
                + "</class><properties><property><name>file</name><value>" + new File(tmp.getRoot(), "out.csv")
                + "</value></property></properties></receiver></receivers><entityList><entity><name>esx01</name>"
                + "<type>HostSystem</type><statsList intervalId=\"20\" maxSamples=\"2\"><stat>cpu.usage.average</stat>"
                + "<stat>mem.active.average</stat></statsList></entity></entityList></config>").getBytes("UTF-8"));
        ExecutionContext context = ExecutionContext.init("localhost", "administrator", "vmware", config.getPath());
        StatsFeeder feeder = StatsFeederFactory.create(context);
        feeder.start();
        return feeder;
    }

    @After
    public void stop() {
        // Stopping with no delay frees the port after each test.
        server.stop(0);
    }

    @Test
    public void eachSampleSetIsPostedWithItsTagsAndPercentValuesDividedBy100() throws Exception {
        run(204);

        // The 'z' pattern letter parses a zone name, which is why the CSV's trailing Z is replaced
        // by UTC before parsing.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        int checked = 0;
        for (String line : Files.readAllLines(new File(tmp.getRoot(), "out.csv").toPath())) {
            // entity-instance#counter#start#end#numSamples-2#v1,v2
            String[] f = line.split("#");
            // An aggregate line leaves the text after the last '-' empty, and the body tags that
            // instance as "all".
            String instance = f[0].substring(f[0].lastIndexOf('-') + 1);
            JsonNode metric = null;
            for (String body : bodies) {
                // Each body holds one metric, taken as element 0 of its array.
                JsonNode m = new ObjectMapper().readTree(body).get(0);
                if (m.get("name").asText().equals(f[1])
                        && m.get("tags").get("instance").asText().equals(instance.isEmpty() ? "all" : instance)) {
                    metric = m;
                }
            }
            JsonNode tags = metric.get("tags");
            // An entity configured on its own gets the container "none".
            assertEquals("none", tags.get("container").asText());
            assertEquals("esx01", tags.get("name").asText());
            assertEquals("HostSystem", tags.get("type").asText());
            assertEquals("20", tags.get("interval").asText());
            assertEquals("host-esx01", tags.get("id").asText());
            assertEquals("52a3c9e1-7d4b-4f0e-9a61-3b8f2c5d7e90", tags.get("vcenter").asText());
            boolean percent = f[1].equals("cpu.usage.average");
            assertEquals(percent ? "percent" : "kiloBytes", tags.get("unit").asText());
            JsonNode points = metric.get("datapoints");
            assertEquals(2, points.size());
            // The last point's time equals the CSV end time and also the start time plus 20000 ms,
            // one 20-second interval, so the CSV start is the first sample's time.
            assertEquals(iso.parse(f[3].replace("Z", "UTC")).getTime(), points.get(1).get(0).asLong());
            assertEquals(iso.parse(f[2].replace("Z", "UTC")).getTime() + 20000, points.get(1).get(0).asLong());
            String[] values = f[5].split(",");
            for (int i = 0; i < 2; i++) {
                JsonNode value = points.get(i).get(1);
                // cpu.usage.average is a percent counter, so its values arrive as doubles divided
                // by 100; for example, 1234 becomes 12.34. kiloBytes values stay whole numbers.
                assertEquals(percent, value.isDouble());
                assertEquals(Long.parseLong(values[i]) / (percent ? 100.0 : 1), value.asDouble(), 0);
            }
            checked++;
        }
        // cpu.usage: aggregate and two instances; mem.active: aggregate
        assertEquals(4, checked);
        // Each of the four sample sets is posted in its own request.
        assertEquals(4, bodies.size());
    }

    @Test
    public void aServerAnsweringAnotherStatusIsLoggedAndTheRunGoesOn() throws Exception {
        final List<String> errors = new ArrayList<String>();
        Logger logger = Logger.getLogger(KairosdbStatsReceiver.class);
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                errors.add(event.getThrowableInformation().getThrowable().getMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        };
        logger.addAppender(appender);
        try {
            StatsFeeder feeder = run(500);
            // A 500 answer is logged for each post and does not make the run count as failed.
            assertTrue(feeder.completedSuccessfully());
        } finally {
            logger.removeAppender(appender);
        }
        assertEquals(4, bodies.size());
        // One logged error for each of the four posts, each with the status in its message.
        assertEquals(4, errors.size());
        assertEquals("Bad HTTP status 500", errors.get(0));
        // The CSV receiver still writes all four lines, so a failing post does not keep the other
        // receiver from its samples.
        assertEquals(4, Files.readAllLines(new File(tmp.getRoot(), "out.csv").toPath()).size());
    }
}
