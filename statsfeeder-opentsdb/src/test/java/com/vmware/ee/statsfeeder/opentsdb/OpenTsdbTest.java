package com.vmware.ee.statsfeeder.opentsdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.ee.statsfeeder.CSVFileStatsReceiver;
import com.vmware.ee.statsfeeder.ExecutionContext;
import com.vmware.ee.statsfeeder.StatsFeederFactory;
import com.vmware.ee.statsfeeder.opentsdb.tools.ScriptGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import opentsdb.standin.TsdbServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OpenTsdbTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void samplesWrittenByTheReceiverAreReadBackByQuery() throws Exception {
        // Port 0 lets the system pick a free port; getPort then gives the real one, which is used
        // both in the receiver's configuration and by the client below.
        TsdbServer server = new TsdbServer(0).start();
        try {
            File config = tmp.newFile();
            // Both receivers get the same samples: a one-shot run (feeder false) of
            // cpu.usage.average for esx01 and esx03, three 20-second samples each, with times in
            // UTC so the CSV timestamps can be parsed with the UTC format below.
            Files.write(config.toPath(), ("<config><feeder>false</feeder><timezone>UTC</timezone><receivers>"
                    + "<receiver><name>tsdb</name><class>" + TsdbStatsReceiver.class.getName() + "</class><properties>"
                    + "<property><name>server</name><value>localhost</value></property>"
                    + "<property><name>port</name><value>" + server.getPort() + "</value></property></properties>"
                    + "</receiver><receiver><name>csv</name><class>" + CSVFileStatsReceiver.class.getName()
                    + "</class><properties><property><name>file</name><value>" + new File(tmp.getRoot(), "out.csv")
                    + "</value></property></properties></receiver></receivers><entityList><entity>"
                    + "<name>esx01,esx03</name><type>HostSystem</type><statsList intervalId=\"20\" maxSamples=\"3\">"
                    + "<stat>cpu.usage.average</stat></statsList></entity></entityList></config>").getBytes("UTF-8"));
            ExecutionContext context = ExecutionContext.init("localhost", "administrator", "vmware", config.getPath());
            StatsFeederFactory.create(context).start();

            List<String> expected = new ArrayList<String>();
            Map<Long, Long> sums = new TreeMap<Long, Long>();
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The CSV file is the reference for what the TSDB server should answer.
            for (String line : Files.readAllLines(new File(tmp.getRoot(), "out.csv").toPath())) {
                // entity-instance#counter#start#end#numSamples-3#v1,v2,v3
                String[] f = line.split("#");
                // Only esx01's instance 0 line fills the list of values expected from the query
                // filtered on name=esx01 and instance=0, kept in sample order.
                if (f[0].equals("none[esx01]HostSystem-0")) {
                    expected.addAll(Arrays.asList(f[5].split(",")));
                }
                // Instance 0 of either host counts toward the per-timestamp sums; sample i is
                // taken to fall at start + 20·i seconds, so a start that parses to 1000 s gives
                // keys 1000, 1020 and 1040, and equal keys from the two hosts are added up.
                if (f[0].endsWith("HostSystem-0")) {
                    for (int i = 0; i < 3; i++) {
                        sums.merge(iso.parse(f[2]).getTime() / 1000 + 20 * i, Long.parseLong(f[5].split(",")[i]), Long::sum);
                    }
                }
            }
            TsdbClient client = new TsdbClient("localhost", server.getPort());
            Date now = new Date();
            // A five-minute window back from now is taken to cover the samples just sent.
            Date start = new Date(now.getTime() - 300000);

            // the puts may still be on their way
            List<String> values = new ArrayList<String>();
            // Retries for up to five seconds until all three points are read back; the list is
            // cleared each pass so a partial answer is not counted twice.
            for (long end = System.currentTimeMillis() + 5000; values.size() < 3 && System.currentTimeMillis() < end;) {
                values.clear();
                for (Stat stat : client.query("cpu.usage.average", start, now, "sum", "name=esx01,instance=0")) {
                    values.add(stat.getValue());
                    assertTrue(stat.getTags(), stat.getTags().startsWith("container=none ")
                            && stat.getTags().contains(" name=esx01 "));
                }
            }
            assertEquals(expected, values);

            // both hosts' instance 0, summed per timestamp; the tags they share remain
            Map<Long, Long> read = new TreeMap<Long, Long>();
            for (Stat stat : client.query("cpu.usage.average", start, now, "sum", "instance=0")) {
                read.put(stat.getTimestamp(), Long.parseLong(stat.getValue()));
                // The hosts' name tags differ, so only the tags both series share are left on each
                // summed line.
                assertEquals("container=none instance=0 interval=20 type=HostSystem unit=percent", stat.getTags());
            }
            assertEquals(sums, read);
            client.close();
        } finally {
            server.stop();
        }
    }

    @Test
    public void aQueryAnswerWithAMalformedLineReturnsTheOtherLinesAtOnce() throws Exception {
        // The first line has no tags, and only the second is expected back from the query below.
        final String body = "cpu.usage.average 1797550520 5\ncpu.usage.average 1797550540 6 name=esx01\n";
        final ServerSocket server = new ServerSocket(0);
        // A one-answer HTTP server: it reads the request up to the blank line, then sends the
        // fixed body and closes the connection.
        new Thread(() -> {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                while (!in.readLine().isEmpty()) {
                    // request line and headers
                }
                // The body is ASCII, so its character count equals the byte count that
                // Content-Length needs.
                s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length()
                        + "\r\nConnection: close\r\n\r\n" + body).getBytes("UTF-8"));
            } catch (IOException e) {
                // the test fails on the missing answer
            }
        }).start();
        TsdbClient client = new TsdbClient("localhost", server.getLocalPort());
        long start = System.currentTimeMillis();
        Collection<Stat> stats = client.query("cpu.usage.average", new Date(0), new Date(), "sum", "name=esx01");
        long took = System.currentTimeMillis() - start;
        client.close();
        server.close();

        assertEquals(1, stats.size());
        assertEquals(1797550540L, stats.iterator().next().getTimestamp());
        // The query has to come back within ten seconds, not just with the right line.
        assertTrue(took + " ms", took < 10000);
    }

    @Test
    public void tagValuesWithSpacesOrStarsAreWrittenInAllowedCharacters() {
        // The test passes as long as validateString throws nothing for the value safeString makes
        // from one with a space and a star.
        TsdbClient.validateString("tag", TsdbClient.safeString("Production Cluster*"));
    }

    @Test
    public void scriptGeneratorWritesAMkmetricLinePerCounter() throws Exception {
        File out = new File(tmp.getRoot(), "mkmetric.sh");
        ScriptGenerator.main(new String[] { "-host", "localhost", "-user", "administrator", "-pass", "vmware",
                "-file", out.getPath() });

        // Sets are compared, so the order of the script's lines does not matter.
        assertEquals(new TreeSet<String>(Arrays.asList("tsdb mkmetric cpu.usage.average",
                "tsdb mkmetric cpu.usagemhz.average", "tsdb mkmetric mem.usage.average",
                "tsdb mkmetric mem.active.average", "tsdb mkmetric disk.usage.average",
                "tsdb mkmetric net.usage.average")), new TreeSet<String>(Files.readAllLines(out.toPath())));
    }
}
