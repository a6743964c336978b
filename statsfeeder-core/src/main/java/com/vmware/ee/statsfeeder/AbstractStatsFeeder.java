/*
 * Builds the stats receivers from the configuration when constructed, keeps named stats
 * retrievers, and runs performance queries through the connection held by the execution context.
 * Each retriever added gets the one shared status listener. startRetrieval clears that listener's
 * counters, and the counters then rise as retrievers report complete, timeout or error.
 * completedSuccessfully compares those counters. Receivers that also implement the feeder listener
 * interface are told when a retrieval round starts and when it ends.
 */
package com.vmware.ee.statsfeeder;

import com.vmware.ee.common.VimConnectionException;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractStatsFeeder implements StatsFeeder {

    protected final ExecutionContext context;

    /**
     * One listener instance is shared by all registered retrievers, so its counters sum their
     * outcomes for the current round.
     */
    protected final StatusListener statusListener = new StatusListener();

    protected List<StatsListReceiver> statsReceiverList = new ArrayList<StatsListReceiver>();
    protected ConcurrentMap<String, StatsRetriever> statsRetrieverMap = new ConcurrentHashMap<String, StatsRetriever>();

    private Log logger = LogFactory.getLog(AbstractStatsFeeder.class);

    /**
     * Receivers are created here, so they exist before any retriever is added or any retrieval
     * call is made.
     */
    AbstractStatsFeeder(ExecutionContext context) {
        this.context = context;

        initialize();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initialize() {
        // The reflective lookup expects a public constructor taking the receiver name and its
        // properties.
        Class[] initArgsClass = { String.class, Properties.class };

        Collection<ReceiverDefinition> receivers = this.context.getConfiguration().getReceiverDefinitions();
        // Only a null or empty definition list falls back to the default receiver; if definitions
        // exist but every one fails to load, the receiver list stays empty.
        if (receivers != null && receivers.size() > 0) {
            for (ReceiverDefinition def : receivers) {

                // A failure for one definition, such as an unknown class, no matching constructor
                // or an exception from the constructor, is logged and skipped so the other
                // receivers are still created.
                try {
                    StatsListReceiver sr = null;

                    Class<StatsListReceiver> receiverClazz = (Class<StatsListReceiver>) Class.forName(def
                            .getClassName());
                    Constructor<StatsListReceiver> constructor = receiverClazz.getConstructor(initArgsClass);

                    // add a general purpose 'timezone' property taken from the configured time zone
                    def.getProperties().setProperty("timezone", context.getConfiguration().getTimeZone().getID());

                    if (constructor != null) {
                        // The properties passed here already include the timezone entry set just
                        // above.
                        sr = constructor.newInstance(def.getName(), def.getProperties());
                    } else {
                        sr = receiverClazz.newInstance();
                    }

                    // Receivers that ask for it get the same context the feeder uses.
                    if (sr instanceof StatsExecutionContextAware) {
                        ((StatsExecutionContextAware) sr).setExecutionContext(this.context);
                    }

                    addStatsReceiver(sr);

                    logger.info("Created receiver [" + def.getName() + "]");
                } catch (Exception e) {
                    logger.error("Failed to create stats receiver [" + def.getName() + "]", e);
                }
            }

        } else {

            addStatsReceiver(new DefaultStatsReceiver());
            logger.info("Created default receiver");
        }
    }

    @Override
    public void addStatsReceiver(StatsListReceiver sr) {
        statsReceiverList.add(sr);
    }

    @Override
    public Collection<StatsListReceiver> getStatsReceivers() {
        // Read-only view of the live list: later additions show through, but callers cannot change
        // it.
        return Collections.unmodifiableCollection(statsReceiverList);
    }

    @Override
    public void addStatsRetriever(String name, StatsRetriever sr) {
        // Hooking the shared listener before registering means every outcome the retriever reports
        // is counted.
        sr.addListener(statusListener);
        statsRetrieverMap.put(name, sr);
    }

    @Override
    public void removeStatsRetriever(String name) {
        // Unhooking keeps a removed retriever from changing the counters afterwards.
        StatsRetriever sr = statsRetrieverMap.remove(name);
        if (sr != null) {
            sr.removeListener(statusListener);
        }
    }

    @Override
    public List<PerfEntityMetricBase> getPerfStats(PerfQuerySpec[] perfQuerySpecs) {
        List<PerfEntityMetricBase> retVal = null;
        long startTime = System.currentTimeMillis();
        // With null specs no query is made and null is returned, though the timing is still
        // logged.
        if (perfQuerySpecs != null) {
            try {
                retVal = context.getConnection().getVimPort()
                        .queryPerf(context.getConnection().getPerfManager(), Arrays.asList(perfQuerySpecs));
            } catch (RuntimeFaultFaultMsg e) {
                // The fault is rethrown as VimConnectionException, which is unchecked since this
                // method declares no exceptions.
                throw new VimConnectionException("Failed to retrieve metrics", e);
            }
        }
        long endTime = System.currentTimeMillis();
        logger.debug("$$$ Time for the perf stats query: " + (endTime - startTime) + " ms");
        logger.debug("$$$$$$$$$$$$$$$ PerfQuerySpec Arr Length: "
                + (perfQuerySpecs != null ? perfQuerySpecs.length : 0));
        return retVal;
    }

    public boolean completedSuccessfully() {
        // True when every reported outcome was a completion; e.g. 3 complete and 1 timeout gives 3
        // against a total of 4, so false. With no reports since the last reset it compares 0 with
        // 0 and returns true.
        return statusListener.getComplete() == statusListener.getTotal();
    }

    @Override
    public void endRetrieval() {
        for (StatsListReceiver receiver : statsReceiverList) {
            if (receiver instanceof StatsFeederListener) {
                ((StatsFeederListener) receiver).onEndRetrieval();
            }
        }
    }

    @Override
    public void startRetrieval() {
        // Counters are cleared before receivers are notified, so the result reflects only this
        // round.
        statusListener.reset();

        for (StatsListReceiver receiver : statsReceiverList) {
            if (receiver instanceof StatsFeederListener) {
                ((StatsFeederListener) receiver).onStartRetrieval();
            }
        }
    }

    /**
     * Counts retriever outcomes; every callback also raises total, so total equals complete plus
     * timeout plus error.
     */
    public class StatusListener implements StatsRetrieverListener {

        private int total = 0;
        private int complete = 0;
        private int timeout = 0;
        private int error = 0;

        public void onComplete(StatsRetriever statsRetriever, List<PerfEntityMetricBase> metrics) {
            complete++;
            total++;
        }

        public void onTimeout(StatsRetriever statsRetriever) {
            timeout++;
            total++;
        }

        public void onError(StatsRetriever statsRetriever, Throwable t) {
            error++;
            total++;
        }

        public int getTotal() {
            return total;
        }

        public int getComplete() {
            return complete;
        }

        public void reset() {
            total = 0;
            complete = 0;
            error = 0;
            timeout = 0;
        }

    }

}
