/*
 * Drives whole feeder runs from generated XML configurations and checks what the receivers get.
 * The static helpers build the config, receiver and host elements; start writes the XML to a
 * temporary file and starts a feeder, and keys or count read back the CSV output. Some tests point
 * the system property vcenter.inventory at an editable copy of the inventory and change it while
 * the feeder runs, clearing the property in finally so the other tests see the bundled one.
 * RecordingReceiver keeps, in a static map by name, the calls it gets so a test can check which
 * receiver saw which entities.
 */
package com.vmware.ee.statsfeeder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.ee.common.VimConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the feeder as Main does (ExecutionContext.init, StatsFeederFactory.create, start) against
 * the stand-in vCenter's bundled inventory.
 */
public class StatsFeederTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The %s takes extra elements such as a receivers list; vm02 is listed as an exception, so it
     * never shows up among Cluster1's VMs.
     */
    private static final String CLUSTER = "<entities><container><name>Cluster1</name>"
            + "<type>ClusterComputeResource</type></container><childType>VirtualMachine</childType>"
            + "<exceptions>vm02</exceptions>%s<statsList intervalId=\"20\" maxSamples=\"2\">"
            + "<stat>cpu.usage.average</stat></statsList></entities>";

    static String config(String feeder, String receivers, String entities) {
        return "<config><numberOfThreads>2</numberOfThreads>" + feeder + "<receivers>" + receivers
                + "</receivers><entityList>" + entities + "</entityList></config>";
    }

    /**
     * props are read as name, value pairs, so an odd count throws ArrayIndexOutOfBoundsException
     * on the last name.
     */
    static String receiver(String name, String clazz, String... props) {
        StringBuilder sb = new StringBuilder("<receiver><name>" + name + "</name><class>" + clazz + "</class><properties>");
        for (int i = 0; i < props.length; i += 2) {
            sb.append("<property><name>").append(props[i]).append("</name><value>").append(props[i + 1])
                    .append("</value></property>");
        }
        return sb.append("</properties></receiver>").toString();
    }

    static String host(String names, String extra, String... stats) {
        StringBuilder sb = new StringBuilder("<entity><name>" + names + "</name><type>HostSystem</type>" + extra
                + "<statsList intervalId=\"20\" maxSamples=\"2\">");
        for (String stat : stats) {
            sb.append("<stat>").append(stat).append("</stat>");
        }
        return sb.append("</statsList></entity>").toString();
    }

    private String csv(String name) throws IOException {
        return receiver(name, CSVFileStatsReceiver.class.getName(), "file", new File(tmp.getRoot(), name).getPath());
    }

    /**
     * The one-shot tests read the CSV file right after this returns.
     */
    private StatsFeeder start(String xml) throws IOException {
        File file = tmp.newFile();
        Files.write(file.toPath(), xml.getBytes("UTF-8"));
        ExecutionContext context = ExecutionContext.init("localhost", "administrator", "vmware", file.getPath());
        StatsFeeder feeder = StatsFeederFactory.create(context);
        feeder.start();
        return feeder;
    }

    /** entity-instance#counter of each CSV line */
    private TreeSet<String> keys(String name) throws IOException {
        TreeSet<String> keys = new TreeSet<String>();
        for (String line : Files.readAllLines(new File(tmp.getRoot(), name).toPath())) {
            String[] f = line.split("#");
            keys.add(f[0] + "#" + f[1]);
            // Every line must hold exactly the two samples each statsList asks for with maxSamples
            // 2.
            assertEquals("numSamples-2", f[4]);
            assertEquals(2, f[5].split(",").length);
        }
        return keys;
    }

    @Test
    public void oneShotRunWritesALinePerEntityCounterAndInstanceLessTheContainersExceptions() throws Exception {
        StatsFeeder feeder = start(config("<feeder>false</feeder>", csv("out.csv"),
                host("esx01", "", "cpu.usage.average", "mem.usage.average") + String.format(CLUSTER, "")));

        assertTrue(feeder.completedSuccessfully());
        // cpu.usage.average gives a line for the aggregate (empty instance) and for instances 0
        // and 1, while mem.usage.average gives only the aggregate; vm02 is missing as the
        // cluster's exception.
        assertEquals(new TreeSet<String>(Arrays.asList(
                "Cluster1[vm01]VirtualMachine-#cpu.usage.average", "Cluster1[vm01]VirtualMachine-0#cpu.usage.average",
                "Cluster1[vm01]VirtualMachine-1#cpu.usage.average", "Cluster1[vm03]VirtualMachine-#cpu.usage.average",
                "Cluster1[vm03]VirtualMachine-0#cpu.usage.average", "Cluster1[vm03]VirtualMachine-1#cpu.usage.average",
                "none[esx01]HostSystem-#cpu.usage.average", "none[esx01]HostSystem-0#cpu.usage.average",
                "none[esx01]HostSystem-1#cpu.usage.average", "none[esx01]HostSystem-#mem.usage.average")),
                keys("out.csv"));
    }

    @Test
    public void anUnknownCounterIsSkippedAndTheRestCollected() throws Exception {
        StatsFeeder feeder = start(config("<feeder>false</feeder>", csv("out.csv"),
                host("esx01", "", "cpu.usage.bogus") + host("esx03", "", "mem.usage.average")));

        // The unknown counter leaves esx01 with no lines at all, yet the run still counts as
        // successful.
        assertTrue(feeder.completedSuccessfully());
        assertEquals(new TreeSet<String>(Arrays.asList("none[esx03]HostSystem-#mem.usage.average")), keys("out.csv"));
    }

    /** Built through CSVFileStatsReceiver's file-name constructor, which sets no name or time zone. */
    public static class FileNamedCsvReceiver extends CSVFileStatsReceiver {
        /**
         * The name passed in is dropped, as only the file-name constructor is used.
         */
        public FileNamedCsvReceiver(String name, Properties props) {
            super(props.getProperty("file"));
        }
    }

    @Test
    public void theCsvReceiverBuiltFromAFileNameWritesItsLines() throws Exception {
        start(config("<feeder>false</feeder>", receiver("byFile", FileNamedCsvReceiver.class.getName(), "file",
                new File(tmp.getRoot(), "byFile.csv").getPath()), host("esx01", "", "mem.usage.average")));

        assertEquals(new TreeSet<String>(Arrays.asList("none[esx01]HostSystem-#mem.usage.average")), keys("byFile.csv"));
    }

    @Test
    public void aRetrievalThatFailsIsReported() throws Exception {
        // The copy is edited below, so the bundled inventory stays as it was.
        String original = useInventoryCopy();
        try {
            File file = tmp.newFile();
            Files.write(file.toPath(), config("<feeder>false</feeder>", csv("out.csv"),
                    host("esx01,esx03", "", "mem.usage.average")).getBytes("UTF-8"));
            ExecutionContext context = ExecutionContext.init("localhost", "administrator", "vmware", file.getPath());
            StatsFeeder feeder = StatsFeederFactory.create(context);
            // Building the query spec cache resolves both hosts now, before esx03 is taken out of
            // the inventory; started in the other order, esx03 would not be resolved in the first
            // place.
            context.getQuerySpecCache();
            // esx03 leaves the inventory after it was resolved, so its query fails
            Files.write(new File(System.getProperty("vcenter.inventory")).toPath(),
                    original.replace("HostSystem esx03 DC1", "").getBytes("UTF-8"));
            feeder.start();

            // The failure of esx03's query marks the run as failed, while esx01's line is still
            // written.
            assertFalse(feeder.completedSuccessfully());
            assertEquals(new TreeSet<String>(Arrays.asList("none[esx01]HostSystem-#mem.usage.average")), keys("out.csv"));
        } finally {
            System.clearProperty("vcenter.inventory");
        }
    }

    /** Points the stand-in at a copy of its bundled inventory; returns the text. */
    private String useInventoryCopy() throws IOException {
        File inventory = tmp.newFile();
        // REPLACE_EXISTING is needed because tmp.newFile has already created the target file, and
        // Files.copy would otherwise throw.
        Files.copy(getClass().getResourceAsStream("/com/vmware/vim25/inventory.txt"), inventory.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("vcenter.inventory", inventory.getPath());
        return new String(Files.readAllBytes(inventory.toPath()), "UTF-8");
    }

    @Test
    public void theConsoleReceiverCanBeNamedInTheConfiguration() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is captured by swapping System.out, which is restored in finally even if the run
        // throws.
        System.setOut(new PrintStream(out, true));
        try {
            start(config("<feeder>false</feeder><timezone>Europe/Paris</timezone>",
                    receiver("console", DefaultStatsReceiver.class.getName()), host("esx01", "", "mem.usage.average")));
        } finally {
            System.setOut(stdout);
        }
        // timestamps printed in the configured zone
        assertTrue(out.toString(), out.toString().matches(
                "(?s).*\nnone\\[esx01\\]HostSystem-#mem.usage.average#[-0-9T:]+CET#[-0-9T:]+CET#numSamples-2#\\d+,\\d+\n.*"));
    }

    /** A plug-in receiver: gets the context, each round's start and end, and its entities' stats. */
    public static class RecordingReceiver implements StatsListReceiver, StatsExecutionContextAware, StatsFeederListener {
        /**
         * Static and shared by all tests; a receiver built later under the same name replaces the
         * earlier one.
         */
        static final Map<String, RecordingReceiver> byName = new HashMap<String, RecordingReceiver>();
        final List<String> events = new ArrayList<String>();
        private String name;

        public RecordingReceiver(String name, Properties props) {
            this.name = name;
            byName.put(name, this);
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setExecutionContext(ExecutionContext context) {
            events.add("context");
        }

        public void onStartRetrieval() {
            events.add("start");
        }

        public void onEndRetrieval() {
            events.add("end");
        }

        /**
         * Synchronized because the run uses two threads; an entity is recorded once however many
         * stat sets it gets.
         */
        public synchronized void receiveStats(String entityName, PerfMetricSet bin) {
            if (!events.contains(entityName)) {
                events.add(entityName);
            }
        }
    }

    @Test
    public void entityAndContainerReceiverListsLimitWhichReceiversGetTheirStats() throws Exception {
        String r = RecordingReceiver.class.getName();
        start(config("<feeder>false</feeder>", receiver("a", r) + receiver("b", r),
                host("esx01", "<receivers>a</receivers>", "mem.usage.average") + host("esx03", "", "mem.usage.average")
                        + String.format(CLUSTER, "<receivers>b</receivers>")));

        // Each list begins with context and start and ends with end, so subList(2, size - 1)
        // leaves just the entity names.
        List<String> a = RecordingReceiver.byName.get("a").events;
        List<String> b = RecordingReceiver.byName.get("b").events;
        assertEquals("context", a.get(0));
        assertEquals("start", a.get(1));
        assertEquals("end", a.get(a.size() - 1));
        // esx01 names only receiver a and esx03 names none, so it goes to both; the cluster's VMs
        // go only to b.
        assertEquals(new TreeSet<String>(Arrays.asList("none[esx01]HostSystem", "none[esx03]HostSystem")),
                new TreeSet<String>(a.subList(2, a.size() - 1)));
        assertEquals(new TreeSet<String>(Arrays.asList("none[esx03]HostSystem", "Cluster1[vm01]VirtualMachine",
                "Cluster1[vm03]VirtualMachine")), new TreeSet<String>(b.subList(2, b.size() - 1)));
    }

    @Test(expected = VimConnectionException.class)
    public void aWrongPasswordFailsTheContext() throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), config("", "", "").getBytes("UTF-8"));
        ExecutionContext.init("localhost", "administrator", "wrong", file.getPath());
    }

    @Test
    public void feedingFollowsTheVMsOfAWatchedContainer() throws Exception {
        String original = useInventoryCopy();
        File inventory = new File(System.getProperty("vcenter.inventory"));
        try {
            // Continuous feeding with a round every two seconds, watching Cluster1's VMs.
            start(config("<feeder>true</feeder><frequency unit=\"second\">2</frequency>", csv("feed.csv"),
                    String.format(CLUSTER, "")));
            File out = new File(tmp.getRoot(), "feed.csv");
            waitFor(out, "Cluster1[vm01]", 1);

            // vm05 is added while the feeder runs, and must appear in later rounds.
            Files.write(inventory.toPath(), (original + "VirtualMachine vm05 esx02\n").getBytes("UTF-8"));
            waitFor(out, "Cluster1[vm05]", 1);

            Files.write(inventory.toPath(), original.getBytes("UTF-8"));
            // once the removal is seen, two more rounds bring vm01 but no vm05
            Thread.sleep(1000);
            int vm05 = count(out, "Cluster1[vm05]");
            // vm01 has three cpu.usage.average lines a round (aggregate, 0 and 1), so six more
            // lines means two more rounds.
            waitFor(out, "Cluster1[vm01]", count(out, "Cluster1[vm01]") + 6);
            assertEquals(vm05, count(out, "Cluster1[vm05]"));
        } finally {
            System.clearProperty("vcenter.inventory");
        }
    }

    /**
     * A file not yet written counts as zero lines.
     */
    private static int count(File file, String prefix) throws IOException {
        int n = 0;
        for (String line : file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<String>()) {
            n += line.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    /**
     * Polls every 200 ms and fails the test if the count is not reached within 20 seconds.
     */
    private static void waitFor(File file, String prefix, int lines) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; count(file, prefix) < lines;) {
            assertTrue("no " + prefix + " lines in time", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }
}
