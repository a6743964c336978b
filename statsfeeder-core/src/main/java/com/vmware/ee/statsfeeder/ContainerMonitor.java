/*
 * Watches a set of container views on the server and keeps the program's entity bookkeeping in
 * step with their membership. start builds a dedicated property collector with one filter per
 * view, then runs a background loop that waits for updates. Each update's view contents are
 * resolved to names and compared with the last known names for that filter. Names that appear are
 * added to the moref map, the entity configuration, their container and the perf query spec cache;
 * names that disappear are removed from all four. stop sets a flag and cancels the pending wait,
 * after which the loop releases the filters and the collector.
 */
package com.vmware.ee.statsfeeder;

import com.vmware.ee.common.VimConnectionException;
import com.vmware.ee.statsfeeder.ds.Container;
import com.vmware.ee.statsfeeder.ds.Entity;
import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.ObjectUpdate;
import com.vmware.vim25.PropertyChange;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertyFilterUpdate;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.UpdateSet;
import com.vmware.vim25.WaitOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class that creates and executes PropertyFilter created on the containers that holds a specified managed entity.
 * Based on container and child entity type, looks for the hierarchy definition and finds the corresponding
 * entry in the EntityConfiguration.
 */
public final class ContainerMonitor {

    private Log logger = LogFactory.getLog(ContainerMonitor.class);

    private ExecutionContext context;
    /**
     * Thread running the current task; a new one is created on each start.
     */
    private Thread t;
    /**
     * Non-null while a monitor loop is active; start uses it to stop the previous loop first.
     */
    private RepeatingCheckContainersTask task;
    /**
     * Views whose membership is watched; read when start builds the task, so a later change
     * affects only the next start.
     */
    private ManagedObjectReference[] containerViewsArr;

    /**
     * Constructor
     *
     * @param context
     */
    public ContainerMonitor(ExecutionContext context) {
        this.context = context;

    }

    /**
     * Constructor that also sets the container views to monitor
     *
     * @param context
     * @param cvArr
     */
    public ContainerMonitor(ExecutionContext context, ManagedObjectReference[] cvArr) {
        this(context);
        this.containerViewsArr = cvArr;
    }

    /**
     * Takes effect on the next start; a running task keeps the views it was built with.
     */
    public void setContainerViews(ManagedObjectReference[] cvArr) {
        this.containerViewsArr = cvArr;
    }

    /**
     * Method that creates the property filter
     *
     * @param propertyCollector
     * @param containerViewMOREF
     * @return
     * @throws VimConnectionException
     */
    private ManagedObjectReference createPropertyFilter(ManagedObjectReference propertyCollector,
            ManagedObjectReference containerViewMOREF) throws VimConnectionException {
        ManagedObjectReference retVal = null;
        try {
            // Requests only the view property of each container view, the list of object
            // references it currently holds, rather than all properties.
            PropertySpec propertySpec = new PropertySpec();
            propertySpec.setAll(Boolean.FALSE);
            propertySpec.getPathSet().add("view");
            propertySpec.setType("ManagedObjectView");

            ObjectSpec objectSpec = new ObjectSpec();
            objectSpec.setObj(containerViewMOREF);

            PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
            propertyFilterSpec.getPropSet().add(propertySpec);
            propertyFilterSpec.getObjectSet().add(objectSpec);

            // Passing false for partialUpdates asks the server for whole property values, so each
            // change delivers the full view list that the diff logic compares.
            retVal = this.context.getConnection().getVimPort().createFilter(propertyCollector, propertyFilterSpec,
                    false);

            return retVal;
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage());
            throw new VimConnectionException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Method thats destroys the property filter
     *
     * @param morArr
     *
     * @throws VimConnectionException
     */
    private void destroyPropertyFilters(ManagedObjectReference[] morArr) throws VimConnectionException {
        // Errors are only logged, so this cleanup never throws to its caller.
        try {
            if (morArr != null) {
                for (ManagedObjectReference mor : morArr) {
                    this.context.getConnection().getVimPort().destroyPropertyFilter(mor);
                }
            }
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Method that destroys the property collector.
     *
     * @param propertyCollector
     */
    private void destroyPropertyCollector(ManagedObjectReference propertyCollector) {
        try {
            if (propertyCollector != null) {
                this.context.getConnection().getVimPort().destroyPropertyCollector(propertyCollector);
            }
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Method that launches a thread to wait for updates
     *
     * @param containerViewsArr
     *
     * @throws VimConnectionException
     */
    private void checkContainers(ManagedObjectReference[] containerViewsArr) throws VimConnectionException {
        try {
            // Worked example: a frequency of 60 seconds gives a delay of 60000 ms, the task gets
            // 30000 ms, and each wait allows at most 30 seconds.
            long delay = this.context.getConfiguration().getFrequencyInSeconds() * 1000;

            // The task constructor creates the collector and filters on the calling thread, so
            // setup failures reach start's caller instead of surfacing inside the thread.
            task = new RepeatingCheckContainersTask(containerViewsArr, (delay / 2));
            t = new Thread(null, task, "ContainerMonitor-Thread");
            t.start();
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage());
            throw new VimConnectionException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Restarting stops the previous loop first, so only the new task keeps waiting; the old thread
     * is not joined.
     */
    public void start() {
        if (task != null) {
            this.stop();
        }

        checkContainers(containerViewsArr);
    }

    public void stop() {
        if (task != null) {
            task.shutdown();
        }
        // Cleared so a second stop does nothing and the next start builds a fresh task.
        task = null;
    }

    /**
     * Per-task record of the last update version and, per filter key, the names seen as baseline
     * (old) and in the latest update (new); the sets are the ones reduced by removeAll, the lists
     * are what gets subtracted.
     */
    private class ContainerState {

        /**
         * An empty version asks waitForUpdatesEx for the full current state; later calls pass the
         * previous update's version to get only changes.
         */
        String version = "";
        Map<String, Set<String>> oldSetMap = new HashMap<String, Set<String>>();
        Map<String, Collection<String>> oldCollectionMap = new HashMap<String, Collection<String>>();
        Map<String, Set<String>> newSetMap = new HashMap<String, Set<String>>();
        Map<String, Collection<String>> newCollectionMap = new HashMap<String, Collection<String>>();

        /**
         * Names removed in the update being processed; emptied once that update is applied.
         */
        Collection<String> deletions = new ArrayList<String>();
    }

    /**
     * Inner class implements Runnable. Method that waits for updates to the property collector's object and continuously
     * waits for modifications to all the property collectors created
     */
    private class RepeatingCheckContainersTask implements Runnable {

        /**
         * Milliseconds; converted to whole seconds for maxWaitSeconds.
         */
        private long timeout;
        private ContainerState state;
        /**
         * volatile because shutdown is called from a different thread than run.
         */
        private volatile boolean shutdown = false;
        private ManagedObjectReference propertyCollector;
        /**
         * One filter per view, in the same order as the views array; stays null when no views are
         * given.
         */
        private ManagedObjectReference[] containerFilterArr = null;

        /**
         * Constructor introduces a new property collector to monitor property changes made to this container
         *
         * @param containerViewsArr
         * @throws VimConnectionException
         */
        public RepeatingCheckContainersTask(ManagedObjectReference[] containerViewsArr, long timeout) {
            // State belongs to the task, so each start begins again from an empty version with no
            // baseline.
            this.timeout = timeout;
            this.state = new ContainerState();

            try {
                // A new collector owned by this task, so cancelling its wait and destroying it do
                // not touch the connection's main collector.
                this.propertyCollector = context.getConnection().getVimPort()
                        .createPropertyCollector(context.getConnection().getPropertyCollector());
                if (containerViewsArr != null) {
                    containerFilterArr = new ManagedObjectReference[containerViewsArr.length];
                    int i = 0;
                    for (ManagedObjectReference containerView : containerViewsArr) {
                        containerFilterArr[i++] = createPropertyFilter(propertyCollector, containerView);
                        logger.debug(
                                "containerFilter : " + containerFilterArr[i - 1].getType() + " : "
                                        + containerFilterArr[i - 1].getValue());
                    }
                }
            } catch (Exception e) {
                logger.error("Unexpected exception initializing container monitor", e);
                // The task never runs, so what was already made is released here.
                destroyPropertyFilters(containerFilterArr);
                destroyPropertyCollector(propertyCollector);
                throw new VimConnectionException(e.getLocalizedMessage(), e);
            }
        }

        /**
         * Method for shutting down the thread.
         */
        public void shutdown() {
            // The flag is set before cancelling, so the exception from the interrupted wait is
            // treated as a shutdown and not logged as an error.
            shutdown = true;
            try {
                context.getConnection().getVimPort().cancelWaitForUpdates(propertyCollector);
            } catch (RuntimeFaultFaultMsg e) {
                logger.error("Failed to cancelWaitForUpdates", e);
            }
        }

        /**
         * Method where WaitForUpdatesEx is invoked on property collector.
         *
         */

        @Override
        public void run() {
            try {

                // Each pass blocks in waitForUpdatesEx until a change arrives or the max wait
                // passes; a null update set means the wait expired, and the loop checks the flag
                // again.
                while (!shutdown) {
                    try {

                        WaitOptions options = new WaitOptions();
                        // Integer division truncates: 30000 ms gives 30 seconds, and 500 ms gives
                        // 0.
                        options.setMaxWaitSeconds((int) (timeout / 1000L));

                        UpdateSet updateSet = context.getConnection().getVimPort()
                                .waitForUpdatesEx(propertyCollector, state.version, options);
                        if (updateSet != null) {

                            // The version is stored before processing, so if this update fails
                            // partway, the next wait starts after it rather than repeating it.
                            state.version = updateSet.getVersion();
                            logger.debug("Update received: " + state.version + "\n");
                            if (updateSet.getFilterSet() != null) {
                                for (PropertyFilterUpdate pfu : updateSet.getFilterSet()) {

                                    if (logger.isDebugEnabled()) {
                                        logger.debug("--------------------------------------");
                                        logger.debug("Filter val: " + pfu.getFilter().getType() + " : "
                                                + pfu.getFilter().getValue());
                                    }
                                    // The filter's reference value keys the per-filter state,
                                    // keeping each view's membership separate.
                                    String filterKey = pfu.getFilter().getValue();
                                    // Working copies, so the removeAll calls below do not alter
                                    // the stored maps.
                                    Set<String> oldSet = new HashSet<String>();
                                    if (state.oldSetMap.get(filterKey) != null) {
                                        oldSet.addAll(state.oldSetMap.get(filterKey));
                                    }
                                    Set<String> newSet = new HashSet<String>();
                                    if (state.newSetMap.get(filterKey) != null) {
                                        newSet.addAll(state.newSetMap.get(filterKey));
                                    }

                                    if (logger.isDebugEnabled()) {
                                        logger.debug("--------------------------------------");
                                        logger.debug("Filter val: " + pfu.getFilter().getType() + " : "
                                                + pfu.getFilter().getValue());
                                    }
                                    for (ObjectUpdate ou : pfu.getObjectSet()) {
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("Change type: " + ou.getKind());
                                        }
                                        ManagedObjectReference mor = ou.getObj();
                                        if (logger.isDebugEnabled()) {
                                            logger.debug(mor.getType());
                                        }
                                        // Name of the container view, used to resolve member names
                                        // and to pick the container entries in the entity
                                        // configuration.
                                        String containerName = context.getMorefRetriever()
                                                .getContainerName(mor.getValue());
                                        for (PropertyChange pc : ou.getChangeSet()) {
                                            if (logger.isDebugEnabled()) {
                                                logger.debug("Property Name: " + pc.getName());
                                                logger.debug("Property Val: " + pc.getVal() + "\n");
                                            }

                                            // Only view-list values are diffed; other property
                                            // values are ignored.
                                            if (pc.getVal() instanceof ArrayOfManagedObjectReference) {

                                                if (logger.isDebugEnabled()) {
                                                    logger.debug(
                                                            "Size---- : " + ((ArrayOfManagedObjectReference) pc
                                                                    .getVal()).getManagedObjectReference().size());
                                                }

                                                ManagedObjectReference lview = null;
                                                try {
                                                    // A temporary list view over the reported references
                                                    // lets the moref retriever resolve names for exactly
                                                    // those objects; the finally block destroys it.
                                                    lview = context.getConnection().getVimPort()
                                                            .createListView(
                                                                    context.getConnection().getViewManager(),
                                                                    ((ArrayOfManagedObjectReference) pc.getVal())
                                                                            .getManagedObjectReference());

                                                    Map<String, ManagedObjectReference> nameMorMap = context
                                                            .getMorefRetriever().getNameMOREFMap(containerName,
                                                                    lview, "ManagedEntity");
                                                    // Names, not references, are what is compared
                                                    // between updates.
                                                    Collection<String> names = nameMorMap.keySet();

                                                    if (logger.isDebugEnabled()) {
                                                        logger.debug(
                                                                "************ names size: " + names.size());
                                                    }

                                                    // An update whose version is "1" only sets this
                                                    // filter's baseline, with no additions or removals
                                                    // processed; any other version is compared against
                                                    // the stored baseline.
                                                    if (state.version.equalsIgnoreCase("1")) {
                                                        state.oldSetMap.put(filterKey, new HashSet<String>(names));
                                                        state.oldCollectionMap.put(filterKey, new ArrayList<String>(
                                                                names));
                                                        oldSet = state.oldSetMap.get(filterKey);
                                                    } else {
                                                        state.newSetMap.put(filterKey, new HashSet<String>(names));
                                                        state.newCollectionMap.put(filterKey, new ArrayList<String>(
                                                                names));
                                                        // A fresh copy, so removeAll below leaves the stored
                                                        // new set intact.
                                                        newSet = new HashSet<String>(state.newSetMap.get(filterKey));

                                                        // added entities
                                                        if (logger.isDebugEnabled()) {
                                                            logger.debug("##### New additions: ");
                                                            logger.debug("##### OldCollectionMap.get: "
                                                                    + state.oldCollectionMap.get(filterKey).size());
                                                        }

                                                        // Added names are new minus old; e.g. baseline {a,
                                                        // b} and update {b, c} leaves {c}.
                                                        newSet.removeAll(state.oldCollectionMap.get(filterKey));
                                                        for (String newMoref : newSet) {
                                                            logger.debug("\t" + newMoref);

                                                            // Names the moref retriever already knows are not
                                                            // added again.
                                                            if (!context.getMorefRetriever().isMOREFPresent(newMoref)) {
                                                                ManagedObjectReference addMor = nameMorMap
                                                                        .get(newMoref);

                                                                context.getMorefRetriever().addToMorefMap(newMoref,
                                                                        addMor);
                                                                List<Container> cel = context.getEntityConfiguration()
                                                                        .getContainerEntryList(containerName);

                                                                Container ce = null;

                                                                // The break leaves only the inner loop, so ce ends
                                                                // as the last container entry whose child types
                                                                // include the new object's type.
                                                                for (Container c : cel) {
                                                                    for (String ct : c.getChildType()) {
                                                                        if (ct.equals(addMor.getType())) {
                                                                            ce = c;
                                                                            break;
                                                                        }
                                                                    }
                                                                }
                                                                // The child entity is built from the matched
                                                                // container, registered in the entity configuration
                                                                // and the container, then given a query spec so its
                                                                // stats are collected.
                                                                Entity child = ce.childEntity(newMoref, addMor.getType());

                                                                context.getEntityConfiguration().add(newMoref, child);
                                                                ce.addChildToContainer(newMoref);

                                                                context.getQuerySpecCache().addToPerfQuerySpecCache(
                                                                        newMoref, addMor, child);
                                                            }
                                                        }

                                                        if (logger.isDebugEnabled()) {
                                                            logger.debug("@@@@@@ Deletions: ");
                                                            logger.debug("##### OldSet size: " + oldSet.size());
                                                            logger.debug("##### newCollection size: "
                                                                    + state.newCollectionMap.get(filterKey).size());
                                                        }
                                                        // Removed names are old minus new; with the example
                                                        // above this leaves {a}.
                                                        oldSet.removeAll(state.newCollectionMap.get(filterKey));
                                                        for (String s : oldSet) {
                                                            logger.debug("\t" + s);
                                                            state.deletions.add(s);

                                                            // The reference is looked up before
                                                            // removeFromMorefMap below, because its type picks
                                                            // the container entry.
                                                            ManagedObjectReference toBeDeleted = context
                                                                    .getMorefRetriever().getMOREFFor(s);

                                                            List<Container> cel = context.getEntityConfiguration()
                                                                    .getContainerEntryList(containerName);

                                                            Container ce = null;

                                                            for (Container c : cel) {
                                                                for (String ct : c.getChildType()) {
                                                                    if (ct.equals(toBeDeleted.getType())) {
                                                                        ce = c;
                                                                        break;
                                                                    }
                                                                }
                                                            }

                                                            context.getMorefRetriever().removeFromMorefMap(s);
                                                            context.getEntityConfiguration().remove(s);
                                                            ce.removeChildFromContainer(s);

                                                            // Passes the whole deletions list gathered so far
                                                            // for this update.
                                                            context.getQuerySpecCache().removeFromPerfQuerySpecCache(
                                                                    state.deletions);
                                                        }

                                                        // The latest names become the baseline for this
                                                        // filter's next update.
                                                        state.oldSetMap.put(filterKey, new HashSet<String>(state.newSetMap
                                                                .get(filterKey)));
                                                        state.oldCollectionMap.put(filterKey, new ArrayList<String>(
                                                                state.newCollectionMap.get(filterKey)));
                                                        // Deletions are per update, so they are cleared once
                                                        // this filter change is applied.
                                                        state.deletions.clear();
                                                    }
                                                } finally {
                                                    if (lview != null) {
                                                        // The list view is destroyed whether or not
                                                        // processing succeeded.
                                                        context.getConnection().getVimPort().destroyView(lview);
                                                    }

                                                }
                                            }
                                        }
                                    }
                                    logger.debug("--------------------------------------");
                                }
                            }
                        }

                    } catch (Exception sfe) {
                        // After shutdown the cancelled wait throws, which is expected and not
                        // logged; other errors are logged and the loop waits again.
                        if (!shutdown) {
                            logger.error("Unexpected Exception", sfe);
                        }
                    }
                }
            } finally {
                try {
                    // Runs once the loop ends, so the task's filters and collector are released on
                    // the server.
                    destroyPropertyFilters(containerFilterArr);
                    destroyPropertyCollector(propertyCollector);
                } catch (Exception e) {
                    logger.error("Unexpected error closing resources", e);
                }
            }
        }
    }
}
