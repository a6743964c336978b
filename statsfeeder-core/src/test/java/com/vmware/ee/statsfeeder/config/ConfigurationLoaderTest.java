/*
 * Tests the XML configuration loader by writing a document to a temporary file and loading it. The
 * cases cover entity lists, containers, stat list attribute overrides, frequency units, the thread
 * count, receiver properties, and the failure of an entity with no name.
 */
package com.vmware.ee.statsfeeder.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.vmware.ee.statsfeeder.StatList;
import com.vmware.ee.statsfeeder.ds.Container;
import com.vmware.ee.statsfeeder.ds.Entity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Wraps the fragment in the config root element, so each test writes only the elements it
     * checks.
     */
    private Configuration load(String xml) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), ("<config>" + xml + "</config>").getBytes("UTF-8"));
        return ConfigurationLoader.load(file.getPath());
    }

    @Test
    public void entityNamesSplitOnCommasAndStatsListAttributesOverrideTheEntitys() throws Exception {
        Configuration c = load("<entityList><entity><name>a,b</name><type>HostSystem</type>"
                + "<intervalId>300</intervalId><maxSamples>5</maxSamples><receivers>r1,r2</receivers>"
                + "<statsList intervalId=\"20\"><stat>cpu.usage.average</stat></statsList>"
                + "<statsList><stat>mem.usage.average</stat></statsList></entity>"
                + "<entities><container><name>C</name><type>ClusterComputeResource</type></container>"
                + "<childType>VirtualMachine</childType><exceptions>x,y</exceptions></entities></entityList>");

        EntityConfiguration ec = c.getEntityConfig();
        // The name "a,b" gives two entities from one element, both with the same type and
        // settings.
        assertEquals(2, ec.entities().size());
        Entity b = ec.getEntity("b");
        assertEquals("HostSystem", b.getType());
        StatList first = b.getStatLists().get(0);
        // The first statsList's intervalId 20 replaces the entity's 300, while maxSamples 5 comes
        // from the entity. The second statsList has no attributes and keeps 300.
        assertEquals(20, first.getIntervalId());
        assertEquals(5, first.getMaxSamples());
        assertEquals(Arrays.asList("cpu.usage.average"), first.getStatList());
        assertEquals(300, b.getStatLists().get(1).getIntervalId());
        // The receivers list r1,r2 limits the entity to those two names.
        assertTrue(b.isApplicable("r2"));
        assertFalse(b.isApplicable("r3"));

        Container container = ec.getContainerEntryList("C").get(0);
        assertEquals(Arrays.asList("x", "y"), container.getExceptionList());
        assertEquals("VirtualMachine", container.getChildType()[0]);
        // A container with no receivers list applies to any receiver name.
        assertTrue(container.isApplicable("any"));
    }

    @Test
    public void frequencyIsInMinutesUnlessTheUnitIsSecond() throws Exception {
        // Five minutes gives 300 seconds, and the unit match ignores case, as "Second" shows.
        assertEquals(300, load("<frequency unit=\"minute\">5</frequency>").getFrequencyInSeconds());
        assertEquals(5, load("<frequency unit=\"Second\">5</frequency>").getFrequencyInSeconds());
        Configuration c = load("<feeder>true</feeder><numberOfThreads>150</numberOfThreads><receivers><receiver>"
                + "<name>r</name><class>k</class><properties><property><name>p</name><value>v</value></property>"
                + "<property><name>q</name></property></properties></receiver></receivers>");
        assertTrue(c.isFeeder());
        // The config asks for 150 threads but minThreads reads 100, so the loaded count is capped
        // at 100.
        assertEquals(100, c.getMinThreads());
        assertEquals("v", c.getReceiverDefinitions().iterator().next().getProperties().getProperty("p"));
        // A property with no value is left out, so only p is stored.
        assertEquals(1, c.getReceiverDefinitions().iterator().next().getProperties().size());
    }

    @Test(expected = ConfigurationException.class)
    public void anEntityWithoutANameFailsTheLoad() throws Exception {
        // load throws before assertNotNull runs, and the expected exception passes the test.
        assertNotNull(load("<entityList><entity><type>HostSystem</type></entity></entityList>"));
    }
}
