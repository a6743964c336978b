/*
 * Resolves configured entity and container names to managed object references on the connected
 * server and keeps them for the rest of the run. initAllMOREFs runs first. It looks each name up
 * through a temporary recursive view over the root folder, one per type. For each container it
 * finds, it creates a lasting view of the container's child types and registers every child as an
 * entity of that container. The view maps filled here are read through getContainerViews and
 * getContainerName and released by destroyViews. morefMap and the cached details strings are read
 * by entity name.
 */
package com.vmware.ee.statsfeeder;

import com.vmware.ee.common.VimConnection;
import com.vmware.ee.common.VimConnectionException;
import com.vmware.ee.statsfeeder.ds.Container;
import com.vmware.ee.statsfeeder.ds.Entity;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.TraversalSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Finds the managed object references of the configured entities and of the children of each
 * configured container, and keeps the container views that ContainerMonitor watches.
 */
public final class MOREFRetriever {

    private final Log logger = LogFactory.getLog(MOREFRetriever.class);

    /** Container name given to entities configured on their own in the entity details string. */
    private static final String NO_CONTAINER = "none";

    private final ExecutionContext context;
    /**
     * Keyed by plain name alone, so a later put under the same name replaces the earlier
     * reference.
     */
    private final ConcurrentMap<String, ManagedObjectReference> morefMap = new ConcurrentHashMap<String, ManagedObjectReference>();
    /** container view value to container name */
    private final Map<String, String> containerViews = new ConcurrentHashMap<String, String>();
    /**
     * View value to the view reference itself, kept so getContainerViews can hand the views out
     * and destroyViews can release each one.
     */
    private final Map<String, ManagedObjectReference> containerViewRefs = new ConcurrentHashMap<String, ManagedObjectReference>();
    /**
     * Entity details strings as they were first built, so a removed entity is unregistered under
     * the key it was registered with.
     */
    private final Map<String, String> entityDetails = new ConcurrentHashMap<String, String>();

    public MOREFRetriever(ExecutionContext context) {
        this.context = context;
    }

    /**
     * Finds every configured entity by type and name, and every configured container's children of
     * its child types, less its exceptions. A name that is not found is logged and left out.
     */
    public void initAllMOREFs() {
        // Caches one name-to-reference map per type for this call only, so each type costs one
        // view and one retrieval however many names it has. For example, three HostSystem entities
        // and one ClusterComputeResource container need two views in all.
        Map<String, Map<String, ManagedObjectReference>> byType = new HashMap<String, Map<String, ManagedObjectReference>>();
        for (Entity entity : context.getEntityConfiguration().entities().values()) {
            ManagedObjectReference mor = find(byType, entity.getType(), entity.getName());
            if (mor != null) {
                morefMap.put(entity.getName(), mor);
            }
        }
        for (Container container : context.getEntityConfiguration().getContainerEntryList()) {
            ManagedObjectReference mor = find(byType, container.getType(), container.getName());
            // A container whose name is not found gets no view, and none of its children are
            // registered.
            if (mor == null) {
                continue;
            }
            VimConnection connection = context.getConnection();
            ManagedObjectReference view;
            try {
                // The view is recursive, so objects of the child types at any depth under the
                // container are included, not just direct children.
                view = connection.getVimPort().createContainerView(connection.getViewManager(), mor,
                        Arrays.asList(container.getChildType()), true);
            } catch (Exception e) {
                throw new VimConnectionException(e.getLocalizedMessage(), e);
            }
            // Both maps are keyed by the view's value, so a view reference seen later leads back
            // to its container's name and reference.
            containerViews.put(view.getValue(), container.getName());
            containerViewRefs.put(view.getValue(), view);
            // Every object in this view is of a child type, so the ManagedEntity property spec
            // names all of them, less the container's exceptions.
            for (Map.Entry<String, ManagedObjectReference> child : getNameMOREFMap(container.getName(), view,
                    "ManagedEntity").entrySet()) {
                // addToMorefMap also drops any cached details string for the child, so the next
                // one is built with its container's name.
                addToMorefMap(child.getKey(), child.getValue());
                // childEntity builds an Entity from the container's settings with the child's own
                // type, and registering it makes the child a configured entity like the listed
                // ones.
                context.getEntityConfiguration().add(child.getKey(),
                        container.childEntity(child.getKey(), child.getValue().getType()));
                // The container records the child's name, which StatsRetriever checks with
                // isChildPresent when it picks receivers.
                container.addChildToContainer(child.getKey());
            }
        }
    }

    private ManagedObjectReference find(Map<String, Map<String, ManagedObjectReference>> byType, String type,
            String name) {
        // Only the first lookup of a type contacts the server; later lookups of that type read the
        // cached map.
        Map<String, ManagedObjectReference> named = byType.get(type);
        if (named == null) {
            VimConnection connection = context.getConnection();
            try {
                // A recursive view over the root folder holds every object of the type in the
                // inventory.
                ManagedObjectReference view = connection.getVimPort().createContainerView(
                        connection.getViewManager(), connection.getRootFolder(), Collections.singletonList(type), true);
                named = getNameMOREFMap(null, view, type);
                connection.getVimPort().destroyView(view);
            } catch (VimConnectionException e) {
                // A VimConnectionException from getNameMOREFMap is rethrown as it is, not wrapped
                // a second time by the general catch below.
                throw e;
            } catch (Exception e) {
                throw new VimConnectionException(e.getLocalizedMessage(), e);
            }
            byType.put(type, named);
        }
        ManagedObjectReference mor = named.get(name);
        // A missing name gives null after an error log, and callers skip it instead of failing the
        // whole load.
        if (mor == null) {
            logger.error(String.format("%s [%s] not found, it is left out", type, name));
        }
        return mor;
    }

    /**
     * Names the objects of a view that are of the given type, less the exceptions of the named
     * container.
     */
    public Map<String, ManagedObjectReference> getNameMOREFMap(String containerName, ManagedObjectReference view,
            String type) {
        // The traversal steps from the view object along its view property, the list of objects
        // the view holds.
        TraversalSpec traversal = new TraversalSpec();
        traversal.setName("traverseView");
        traversal.setType(view.getType());
        traversal.setPath("view");
        traversal.setSkip(Boolean.FALSE);

        ObjectSpec objectSpec = new ObjectSpec();
        objectSpec.setObj(view);
        // The view object itself is skipped, so only the objects reached through the traversal are
        // returned.
        objectSpec.setSkip(Boolean.TRUE);
        objectSpec.getSelectSet().add(traversal);

        PropertySpec propertySpec = new PropertySpec();
        propertySpec.setType(type);
        // Only the name property of objects of the given type is read; the other properties stay
        // out.
        propertySpec.setAll(Boolean.FALSE);
        propertySpec.getPathSet().add("name");

        PropertyFilterSpec filterSpec = new PropertyFilterSpec();
        filterSpec.getObjectSet().add(objectSpec);
        filterSpec.getPropSet().add(propertySpec);

        List<String> exceptions = new ArrayList<String>();
        // A null containerName, as find passes, means no exceptions apply. One name may map to
        // several container entries, and their exception lists are combined.
        List<Container> containers = containerName == null ? null
                : context.getEntityConfiguration().getContainerEntryList(containerName);
        if (containers != null) {
            for (Container c : containers) {
                exceptions.addAll(c.getExceptionList());
            }
        }

        Map<String, ManagedObjectReference> result = new HashMap<String, ManagedObjectReference>();
        VimConnection connection = context.getConnection();
        try {
            RetrieveResult rr = connection.getVimPort().retrievePropertiesEx(connection.getPropertyCollector(),
                    Collections.singletonList(filterSpec), new RetrieveOptions());
            // Results come in pages. While a page carries a token, continueRetrievePropertiesEx
            // fetches the next page; a null token, or a null first result, ends the loop with what
            // has been collected.
            while (rr != null) {
                for (ObjectContent oc : rr.getObjects()) {
                    for (DynamicProperty dp : oc.getPropSet()) {
                        String name = (String) dp.getVal();
                        // Exceptions match exact names only. If two objects share a name, the
                        // later one replaces the earlier in the result.
                        if (!exceptions.contains(name)) {
                            result.put(name, oc.getObj());
                        }
                    }
                }
                rr = rr.getToken() == null ? null
                        : connection.getVimPort().continueRetrievePropertiesEx(connection.getPropertyCollector(),
                                rr.getToken());
            }
        } catch (Exception e) {
            throw new VimConnectionException(e.getLocalizedMessage(), e);
        }
        return result;
    }

    /**
     * @return name of the container whose view has this value
     */
    public String getContainerName(String viewValue) {
        // Returns null for an unknown view value, and for every value after destroyViews clears
        // the map.
        return containerViews.get(viewValue);
    }

    public ManagedObjectReference[] getContainerViews() {
        // Returns a snapshot array; later changes to the map do not show in it.
        return containerViewRefs.values().toArray(new ManagedObjectReference[0]);
    }

    public ConcurrentMap<String, ManagedObjectReference> getMOREFsMap() {
        // Returns the live map, so changes made by callers change this retriever's state.
        return morefMap;
    }

    public boolean isMOREFPresent(String name) {
        return morefMap.containsKey(name);
    }

    public void addToMorefMap(String name, ManagedObjectReference mor) {
        morefMap.put(name, mor);
        // Dropping the cached string makes getEntityDetailsStr rebuild it with the new reference's
        // type and the current container.
        entityDetails.remove(name);
    }

    public void removeFromMorefMap(String name) {
        morefMap.remove(name);
    }

    public ManagedObjectReference getMOREFFor(String name) {
        return morefMap.get(name);
    }

    /**
     * @return container[name]type; an entity configured on its own has the container "none"
     */
    public String getEntityDetailsStr(String name) {
        // Built once per name and then reused. For example, a HostSystem named esx01 with no
        // container gives none[esx01]HostSystem. The name must already be in morefMap, because its
        // reference supplies the type.
        String details = entityDetails.get(name);
        if (details == null) {
            String container = context.getEntityConfiguration().getContainerName(name);
            details = String.format("%s[%s]%s", container != null ? container : NO_CONTAINER, name,
                    morefMap.get(name).getType());
            entityDetails.put(name, details);
        }
        return details;
    }

    public void destroyViews() {
        // A failed destroy is logged and the loop goes on to the other views; both maps are
        // cleared afterwards either way.
        for (ManagedObjectReference view : containerViewRefs.values()) {
            try {
                context.getConnection().getVimPort().destroyView(view);
            } catch (Exception e) {
                logger.error("Failed to destroy view " + view.getValue(), e);
            }
        }
        containerViewRefs.clear();
        containerViews.clear();
    }
}
