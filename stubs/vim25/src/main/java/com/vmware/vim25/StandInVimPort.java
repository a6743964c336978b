/*
 * Stand-in vCenter: an in-process replacement for the server behind VimService.getVimPort(), not
 * part of the vSphere API. It answers the calls this project makes from the plain-text Inventory
 * (login, properties, container and list views, property collector updates, performance counters
 * and CSV samples whose values are computed from object, counter, instance and time).
 */
package com.vmware.vim25;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.EndpointReference;

public class StandInVimPort implements VimPortType, BindingProvider {

    private static final int REALTIME_INTERVAL = 20;

    /**
     * Entries such as the endpoint address are only stored here. Unlike a JAX-WS port, setting
     * them changes nothing about where or how calls go.
     */
    private final Map<String, Object> requestContext = new ConcurrentHashMap<>();
    private final Map<String, Object> responseContext = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<String, View> views = new ConcurrentHashMap<>();
    private final Map<String, Collector> collectors = new ConcurrentHashMap<>();
    private final ManagedObjectReference propertyCollector = mor("PropertyCollector", "propertyCollector");
    private final ManagedObjectReference viewManager = mor("ViewManager", "ViewManager");
    private final ManagedObjectReference perfManager = mor("PerformanceManager", "PerfMgr");
    private final ManagedObjectReference sessionManager = mor("SessionManager", "SessionManager");
    private volatile boolean loggedIn;

    /** A container view (container, types, recursive) or a list view (objects). */
    private static class View {
        ManagedObjectReference container;
        List<String> types;
        boolean recursive;
        List<ManagedObjectReference> objects;
    }

    private static class Filter {
        ManagedObjectReference ref;
        ManagedObjectReference view;
        List<ManagedObjectReference> reported;
    }

    private static class Collector {
        final List<Filter> filters = new ArrayList<>();
        int version;
        boolean cancelled;
    }

    private static ManagedObjectReference mor(String type, String value) {
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType(type);
        mor.setValue(value);
        return mor;
    }

    private ManagedObjectReference newRef(String type) {
        return mor(type, "session[" + System.identityHashCode(this) + "]" + type + "-" + ids.incrementAndGet());
    }

    private Inventory inventory() throws RuntimeFaultFaultMsg {
        if (!loggedIn) {
            throw new RuntimeFaultFaultMsg("NotAuthenticated: the session is not logged in");
        }
        return Inventory.current();
    }

    private static void checkEntity(Inventory inv, ManagedObjectReference mor) throws RuntimeFaultFaultMsg {
        if (!inv.contains(mor)) {
            throw new RuntimeFaultFaultMsg("ManagedObjectNotFound: " + (mor == null ? null : mor.getValue()));
        }
    }

    @Override
    public ServiceContent retrieveServiceContent(ManagedObjectReference serviceInstance) {
        Inventory inv = Inventory.current();
        ServiceContent sc = new ServiceContent();
        sc.setRootFolder(inv.root);
        sc.setPropertyCollector(propertyCollector);
        sc.setViewManager(viewManager);
        sc.setPerfManager(perfManager);
        sc.setSessionManager(sessionManager);
        AboutInfo about = new AboutInfo();
        about.setInstanceUuid(inv.uuid);
        sc.setAbout(about);
        return sc;
    }

    @Override
    public void login(ManagedObjectReference sm, String userName, String password, String locale)
            throws InvalidLoginFaultMsg {
        Inventory inv = Inventory.current();
        if (!inv.user.equals(userName) || !inv.password.equals(password)) {
            throw new InvalidLoginFaultMsg("InvalidLogin: incorrect user name or password");
        }
        loggedIn = true;
    }

    @Override
    public void logout(ManagedObjectReference sm) {
        loggedIn = false;
    }

    @Override
    public RetrieveResult retrievePropertiesEx(ManagedObjectReference collector, List<PropertyFilterSpec> specSet,
            RetrieveOptions options) throws RuntimeFaultFaultMsg {
        Inventory inv = inventory();
        RetrieveResult result = new RetrieveResult();
        for (PropertyFilterSpec fs : specSet) {
            for (ObjectSpec os : fs.getObjectSet()) {
                List<ManagedObjectReference> objs = new ArrayList<>();
                if (!Boolean.TRUE.equals(os.getSkip())) {
                    objs.add(os.getObj());
                }
                for (SelectionSpec ss : os.getSelectSet()) {
                    // Only a TraversalSpec with path "view" is followed, always from the spec's
                    // own object, whereas vCenter follows whatever property path a traversal
                    // names.
                    if (ss instanceof TraversalSpec && "view".equals(((TraversalSpec) ss).getPath())) {
                        objs.addAll(viewContents(inv, os.getObj()));
                    }
                }
                for (ManagedObjectReference obj : objs) {
                    ObjectContent oc = new ObjectContent();
                    oc.setObj(obj);
                    for (PropertySpec ps : fs.getPropSet()) {
                        if (isA(inv, obj, ps.getType())) {
                            for (String path : ps.getPathSet()) {
                                DynamicProperty dp = new DynamicProperty();
                                dp.setName(path);
                                dp.setVal(property(inv, obj, path));
                                oc.getPropSet().add(dp);
                            }
                        }
                    }
                    if (!oc.getPropSet().isEmpty()) {
                        result.getObjects().add(oc);
                    }
                }
            }
        }
        // everything fits on one page, so there is never a token to continue with
        return result.getObjects().isEmpty() ? null : result;
    }

    @Override
    public RetrieveResult continueRetrievePropertiesEx(ManagedObjectReference collector, String token)
            throws RuntimeFaultFaultMsg {
        throw new RuntimeFaultFaultMsg("InvalidArgument: unknown token " + token);
    }

    private boolean isA(Inventory inv, ManagedObjectReference obj, String type) {
        if (views.containsKey(obj.getValue())) {
            return type.equals(obj.getType()) || "ManagedObjectView".equals(type) || "View".equals(type);
        }
        return type.equals(obj.getType()) || ("ManagedEntity".equals(type) && inv.contains(obj));
    }

    /**
     * Only three paths are answered: "name" on an inventory object, "perfCounter" on the
     * performance manager and "view" on a view. Any other path gives InvalidProperty, where
     * vCenter knows many more properties.
     */
    private Object property(Inventory inv, ManagedObjectReference obj, String path) throws RuntimeFaultFaultMsg {
        if ("name".equals(path)) {
            checkEntity(inv, obj);
            return inv.names.get(obj.getValue());
        } else if ("perfCounter".equals(path) && perfManager.equals(obj)) {
            ArrayOfPerfCounterInfo arr = new ArrayOfPerfCounterInfo();
            arr.getPerfCounterInfo().addAll(inv.counters.values());
            return arr;
        } else if ("view".equals(path)) {
            ArrayOfManagedObjectReference arr = new ArrayOfManagedObjectReference();
            arr.getManagedObjectReference().addAll(viewContents(inv, obj));
            return arr;
        }
        throw new RuntimeFaultFaultMsg("InvalidProperty: " + path + " of " + obj.getValue());
    }

    private List<ManagedObjectReference> viewContents(Inventory inv, ManagedObjectReference view)
            throws RuntimeFaultFaultMsg {
        View v = views.get(view.getValue());
        if (v == null) {
            throw new RuntimeFaultFaultMsg("ManagedObjectNotFound: " + view.getValue());
        }
        if (v.objects == null) {
            return inv.contains(v.container) ? inv.contents(v.container, v.types, v.recursive)
                    : new ArrayList<ManagedObjectReference>();
        }
        List<ManagedObjectReference> result = new ArrayList<>();
        for (ManagedObjectReference mor : v.objects) {
            if (inv.contains(mor)) {
                result.add(mor);
            }
        }
        return result;
    }

    @Override
    public ManagedObjectReference createContainerView(ManagedObjectReference vm, ManagedObjectReference container,
            List<String> type, boolean recursive) throws RuntimeFaultFaultMsg {
        checkEntity(inventory(), container);
        View v = new View();
        v.container = container;
        v.types = new ArrayList<>(type);
        v.recursive = recursive;
        ManagedObjectReference ref = newRef("ContainerView");
        views.put(ref.getValue(), v);
        return ref;
    }

    @Override
    public ManagedObjectReference createListView(ManagedObjectReference vm, List<ManagedObjectReference> obj)
            throws RuntimeFaultFaultMsg {
        inventory();
        View v = new View();
        v.objects = new ArrayList<>(obj);
        ManagedObjectReference ref = newRef("ListView");
        views.put(ref.getValue(), v);
        return ref;
    }

    @Override
    public void destroyView(ManagedObjectReference view) throws RuntimeFaultFaultMsg {
        // Like cancelWaitForUpdates, destroyPropertyFilter and destroyPropertyCollector, this
        // skips the login check that vCenter applies to such calls from a session that is not
        // logged in.
        if (views.remove(view.getValue()) == null) {
            throw new RuntimeFaultFaultMsg("ManagedObjectNotFound: " + view.getValue());
        }
    }

    @Override
    public ManagedObjectReference createPropertyCollector(ManagedObjectReference collector)
            throws RuntimeFaultFaultMsg {
        inventory();
        ManagedObjectReference ref = newRef("PropertyCollector");
        collectors.put(ref.getValue(), new Collector());
        return ref;
    }

    private Collector collector(ManagedObjectReference ref) throws RuntimeFaultFaultMsg {
        Collector c = ref == null ? null : collectors.get(ref.getValue());
        if (c == null) {
            throw new RuntimeFaultFaultMsg("ManagedObjectNotFound: " + (ref == null ? null : ref.getValue()));
        }
        return c;
    }

    @Override
    public ManagedObjectReference createFilter(ManagedObjectReference collector, PropertyFilterSpec spec,
            boolean partialUpdates) throws RuntimeFaultFaultMsg {
        Collector c = collector(collector);
        Filter f = new Filter();
        // Only the first object spec is watched, and neither the spec's property list nor
        // partialUpdates is read. Updates always carry the "view" property of that object, where
        // vCenter watches every object and property the spec names.
        f.view = spec.getObjectSet().get(0).getObj();
        viewContents(inventory(), f.view);
        f.ref = newRef("PropertyFilter");
        synchronized (c) {
            c.filters.add(f);
        }
        return f.ref;
    }

    /**
     * The first call (version "") reports every filter's view; later ones wait up to maxWaitSeconds
     * for a view to change and report only the changed ones, or return null.
     */
    @Override
    public UpdateSet waitForUpdatesEx(ManagedObjectReference collector, String version, WaitOptions options)
            throws RuntimeFaultFaultMsg {
        Collector c = collector(collector);
        boolean initial = version == null || version.isEmpty();
        Integer maxWait = options == null ? null : options.getMaxWaitSeconds();
        long deadline = maxWait == null ? Long.MAX_VALUE : System.currentTimeMillis() + maxWait * 1000L;
        // The version passed in is only tested for being empty: any other value means "since this
        // collector last reported", where vCenter reports changes since that version. Changes are
        // found by polling every 250 ms, so a maxWaitSeconds of 30 means about 120 checks.
        synchronized (c) {
            while (true) {
                if (c.cancelled) {
                    c.cancelled = false;
                    throw new RuntimeFaultFaultMsg("RequestCanceled: waitForUpdatesEx was cancelled");
                }
                Inventory inv = inventory();
                UpdateSet us = new UpdateSet();
                for (Filter f : c.filters) {
                    List<ManagedObjectReference> now = viewContents(inv, f.view);
                    if (initial || !now.equals(f.reported)) {
                        f.reported = now;
                        PropertyChange pc = new PropertyChange();
                        pc.setName("view");
                        ArrayOfManagedObjectReference arr = new ArrayOfManagedObjectReference();
                        arr.getManagedObjectReference().addAll(now);
                        pc.setVal(arr);
                        ObjectUpdate ou = new ObjectUpdate();
                        ou.setKind(initial ? ObjectUpdateKind.ENTER : ObjectUpdateKind.MODIFY);
                        ou.setObj(f.view);
                        ou.getChangeSet().add(pc);
                        PropertyFilterUpdate pfu = new PropertyFilterUpdate();
                        pfu.setFilter(f.ref);
                        pfu.getObjectSet().add(ou);
                        us.getFilterSet().add(pfu);
                    }
                }
                if (initial || !us.getFilterSet().isEmpty()) {
                    c.version = initial ? 1 : c.version + 1;
                    us.setVersion(String.valueOf(c.version));
                    return us;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    c.wait(Math.min(left, 250));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeFaultFaultMsg("RequestCanceled: interrupted");
                }
            }
        }
    }

    @Override
    public void cancelWaitForUpdates(ManagedObjectReference collector) throws RuntimeFaultFaultMsg {
        Collector c = collector(collector);
        synchronized (c) {
            c.cancelled = true;
            c.notifyAll();
        }
    }

    @Override
    public void destroyPropertyFilter(ManagedObjectReference filter) throws RuntimeFaultFaultMsg {
        for (Collector c : collectors.values()) {
            synchronized (c) {
                if (c.filters.removeIf(f -> f.ref.equals(filter))) {
                    return;
                }
            }
        }
        throw new RuntimeFaultFaultMsg("ManagedObjectNotFound: " + filter.getValue());
    }

    @Override
    public void destroyPropertyCollector(ManagedObjectReference collector) throws RuntimeFaultFaultMsg {
        if (collectors.remove(collector.getValue()) == null) {
            throw new RuntimeFaultFaultMsg("ManagedObjectNotFound: " + collector.getValue());
        }
    }

    @Override
    public PerfProviderSummary queryPerfProviderSummary(ManagedObjectReference pm, ManagedObjectReference entity)
            throws RuntimeFaultFaultMsg {
        Inventory inv = inventory();
        checkEntity(inv, entity);
        PerfProviderSummary pps = new PerfProviderSummary();
        pps.setEntity(entity);
        pps.setCurrentSupported(inv.isRealtime(entity));
        pps.setSummarySupported(true);
        pps.setRefreshRate(inv.isRealtime(entity) ? REALTIME_INTERVAL : -1);
        return pps;
    }

    @Override
    public List<PerfMetricId> queryAvailablePerfMetric(ManagedObjectReference pm, ManagedObjectReference entity,
            XMLGregorianCalendar beginTime, XMLGregorianCalendar endTime, Integer intervalId)
            throws RuntimeFaultFaultMsg {
        Inventory inv = inventory();
        checkEntity(inv, entity);
        List<PerfMetricId> result = new ArrayList<>();
        // Every entity, whatever its type, gets every counter with the aggregate "" and each
        // listed instance, and the time range and interval are ignored; vCenter lists only the
        // metrics the entity has.
        for (Integer key : inv.counters.keySet()) {
            for (String instance : instances(inv, key, "*")) {
                result.add(metricId(key, instance));
            }
        }
        return result;
    }

    private static PerfMetricId metricId(int counterId, String instance) {
        PerfMetricId id = new PerfMetricId();
        id.setCounterId(counterId);
        id.setInstance(instance);
        return id;
    }

    /** "*" stands for the aggregate "" and every instance of the counter. */
    private static List<String> instances(Inventory inv, int key, String requested) {
        List<String> result = new ArrayList<>();
        List<String> known = inv.instances.get(key);
        if ("*".equals(requested)) {
            result.add("");
            result.addAll(known);
        } else if ("".equals(requested) || known.contains(requested)) {
            result.add(requested);
        }
        return result;
    }

    @Override
    public List<PerfCounterInfo> queryPerfCounter(ManagedObjectReference pm, List<Integer> counterId)
            throws RuntimeFaultFaultMsg {
        Inventory inv = inventory();
        List<PerfCounterInfo> result = new ArrayList<>();
        for (Integer key : counterId) {
            if (inv.counters.containsKey(key)) {
                result.add(inv.counters.get(key));
            }
        }
        return result;
    }

    /**
     * For each spec, the maxSample latest samples at intervalId seconds, aligned to the interval, in
     * CSV form: one series per counter and instance.
     */
    @Override
    public List<PerfEntityMetricBase> queryPerf(ManagedObjectReference pm, List<PerfQuerySpec> querySpec)
            throws RuntimeFaultFaultMsg {
        Inventory inv = inventory();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<PerfEntityMetricBase> result = new ArrayList<>();
        for (PerfQuerySpec spec : querySpec) {
            ManagedObjectReference entity = spec.getEntity();
            checkEntity(inv, entity);
            int interval = spec.getIntervalId() != null ? spec.getIntervalId()
                    : inv.isRealtime(entity) ? REALTIME_INTERVAL : 300;
            if (interval == REALTIME_INTERVAL && !inv.isRealtime(entity)) {
                throw new RuntimeFaultFaultMsg("InvalidArgument: " + entity.getValue() + " has no real-time statistics");
            }
            int samples = spec.getMaxSample() != null && spec.getMaxSample() > 0 ? spec.getMaxSample() : 1;
            // Values are computed, not measured: each is a hash of object name, counter, instance
            // and time, reduced to 0..4999 or 0..10000. With a 20 s interval at 12:00:47 and
            // maxSample 3, sample times are 12:00:00, 12:00:20 and 12:00:40. Output is always CSV,
            // because the spec's format is never read.
            long latest = System.currentTimeMillis() / 1000 / interval * interval;
            long[] times = new long[samples];
            StringBuilder info = new StringBuilder();
            for (int i = 0; i < samples; i++) {
                times[i] = latest - (long) (samples - 1 - i) * interval;
                info.append(i > 0 ? "," : "").append(interval).append(',').append(iso.format(new Date(times[i] * 1000)));
            }
            PerfEntityMetricCSV metric = new PerfEntityMetricCSV();
            metric.setEntity(entity);
            metric.setSampleInfoCSV(info.toString());
            String name = inv.names.get(entity.getValue());
            for (PerfMetricId requested : spec.getMetricId()) {
                PerfCounterInfo pci = inv.counters.get(requested.getCounterId());
                if (pci == null) {
                    continue;
                }
                for (String instance : instances(inv, pci.getKey(), requested.getInstance())) {
                    StringBuilder values = new StringBuilder();
                    for (int i = 0; i < samples; i++) {
                        int hash = (name + '|' + pci.getKey() + '|' + instance + '|' + times[i]).hashCode() & 0x7fffffff;
                        // percent counters are in hundredths: 0 to 100.00 %
                        values.append(i > 0 ? "," : "").append(hash % ("percent".equals(pci.getUnitInfo().getKey()) ? 10001 : 5000));
                    }
                    PerfMetricSeriesCSV series = new PerfMetricSeriesCSV();
                    series.setId(metricId(pci.getKey(), instance));
                    series.setValue(values.toString());
                    metric.getValue().add(series);
                }
            }
            result.add(metric);
        }
        return result;
    }

    @Override
    public Map<String, Object> getRequestContext() {
        return requestContext;
    }

    @Override
    public Map<String, Object> getResponseContext() {
        return responseContext;
    }

    /**
     * These three methods return null, where a JAX-WS port gives its Binding and endpoint
     * reference, so code that adds handlers through the binding gets null.
     */
    @Override
    public Binding getBinding() {
        return null;
    }

    @Override
    public EndpointReference getEndpointReference() {
        return null;
    }

    @Override
    public <T extends EndpointReference> T getEndpointReference(Class<T> clazz) {
        return null;
    }
}
