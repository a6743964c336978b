/*
 * Runs one entity's performance query through the feeder's getPerfStats and turns each CSV-form
 * result into PerfMetricSets, one per counter series. Each set goes to every receiver that applies
 * to the entity. If the query or any delivery throws, listeners get onError with the throwable;
 * otherwise they get onComplete with the raw results. onTimeout is left to the caller that waits
 * on the run.
 */
package com.vmware.ee.statsfeeder;

import com.vmware.ee.statsfeeder.config.EntityConfiguration;
import com.vmware.ee.statsfeeder.ds.Container;
import com.vmware.ee.statsfeeder.ds.Entity;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfEntityMetricCSV;
import com.vmware.vim25.PerfMetricSeriesCSV;
import com.vmware.vim25.PerfQuerySpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Queries one entity's counters and hands one PerfMetricSet per counter and instance to every
 * receiver the entity applies to, then tells its listeners how the retrieval ended.
 */
public class StatsRetriever implements Runnable {

    private final Log logger = LogFactory.getLog(StatsRetriever.class);

    private final ExecutionContext context;
    private final String entityName;
    private final PerfQuerySpec[] querySpecs;
    /**
     * Copy-on-write lets listeners be added or removed while run iterates, since each loop works
     * on a snapshot.
     */
    private final List<StatsRetrieverListener> listeners = new CopyOnWriteArrayList<StatsRetrieverListener>();

    /**
     * @param entityName the entity's details string, container[name]type
     */
    public StatsRetriever(ExecutionContext context, String entityName, PerfQuerySpec[] querySpecs) {
        this.context = context;
        this.entityName = entityName;
        this.querySpecs = querySpecs;
    }

    public void addListener(StatsRetrieverListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StatsRetrieverListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void run() {
        List<PerfEntityMetricBase> metrics;
        try {
            metrics = context.getFeeder().getPerfStats(querySpecs);
            if (metrics != null) {
                for (PerfEntityMetricBase metric : metrics) {
                    // Only CSV-form results are delivered; other forms are skipped but still
                    // passed to onComplete.
                    if (metric instanceof PerfEntityMetricCSV) {
                        deliver((PerfEntityMetricCSV) metric);
                    }
                }
            }
        } catch (Throwable t) {
            logger.error("Failed to retrieve stats for " + entityName, t);
            for (StatsRetrieverListener listener : listeners) {
                listener.onError(this, t);
            }
            return;
        }
        for (StatsRetrieverListener listener : listeners) {
            listener.onComplete(this, metrics);
        }
    }

    /**
     * The sample info reads "interval,timestamp,interval,timestamp,...", and each series' values
     * follow the same timestamps.
     */
    private void deliver(PerfEntityMetricCSV metric) {
        // For example, "20,t1,20,t2" gives the dates t1 and t2 and the interval 20, read from the
        // first pair only. A null or empty sample info gives no dates and interval 0.
        String[] info = metric.getSampleInfoCSV() == null || metric.getSampleInfoCSV().isEmpty() ? new String[0]
                : metric.getSampleInfoCSV().split(",");
        List<String> dates = new ArrayList<String>();
        for (int i = 1; i < info.length; i += 2) {
            dates.add(info[i]);
        }
        int interval = info.length > 0 ? Integer.parseInt(info[0]) : 0;
        // The receiver list is computed once per metric and shared by all of its series.
        List<StatsListReceiver> receivers = applicableReceivers();
        for (PerfMetricSeriesCSV series : metric.getValue()) {
            // A null or empty value string gives an empty list; otherwise each comma-separated
            // value lines up with the date at the same index.
            List<String> values = series.getValue() == null || series.getValue().isEmpty() ? new ArrayList<String>()
                    : Arrays.asList(series.getValue().split(","));
            // Each set carries the details string, the entity reference's value, the counter's
            // info looked up by counter id, and the metric id, which holds the instance.
            PerfMetricSet set = new PerfMetricSet(entityName, metric.getEntity().getValue(),
                    context.getCounterInfo().getPerfCounterInfo(series.getId().getCounterId()), series.getId(),
                    interval, dates, values);
            for (StatsListReceiver receiver : receivers) {
                receiver.receiveStats(entityName, set);
            }
        }
    }

    /**
     * The receivers named in the entity's and its container's receiver lists; an empty list names
     * them all.
     */
    private List<StatsListReceiver> applicableReceivers() {
        // Takes the text between the first '[' and the last ']'; for example,
        // none[esx01]HostSystem gives esx01.
        String name = entityName.substring(entityName.indexOf('[') + 1, entityName.lastIndexOf(']'));
        EntityConfiguration config = context.getEntityConfiguration();
        Entity entity = config.getEntity(name);
        String containerName = config.getContainerName(name);
        List<Container> containers = containerName == null ? null : config.getContainerEntryList(containerName);
        List<StatsListReceiver> result = new ArrayList<StatsListReceiver>();
        for (StatsListReceiver receiver : context.getFeeder().getStatsReceivers()) {
            // An entity missing from the configuration places no limit of its own on receivers.
            boolean applies = entity == null || entity.isApplicable(receiver.getName());
            if (containers != null) {
                for (Container container : containers) {
                    // Every container entry that lists the name as a child must also accept the
                    // receiver; entries without the child place no limit. If the entity names only
                    // r1 and its container names only r2, neither receiver applies.
                    applies &= !container.isChildPresent(name) || container.isApplicable(receiver.getName());
                }
            }
            if (applies) {
                result.add(receiver);
            }
        }
        return result;
    }
}
