/*
 * Inventory of the in-process stand-in vCenter (see StandInVimPort): not part of the vSphere API.
 * It is read from a plain-text file, the bundled inventory.txt unless the system property
 * vcenter.inventory names another file, which is read again whenever it changes.
 */
package com.vmware.vim25;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Object ids are the type's prefix plus the name from the file, so "VirtualMachine web01" gets
 * "vm-web01", whereas vCenter numbers its ids. A second line with the same type and name replaces
 * the first.
 */
final class Inventory {

    static final String FILE_PROPERTY = "vcenter.inventory";

    private static Inventory current;
    private static String loadedFrom;
    private static String loadedStamp;

    String user;
    String password;
    String uuid;
    ManagedObjectReference root;
    final Map<Integer, PerfCounterInfo> counters = new LinkedHashMap<>();
    final Map<Integer, List<String>> instances = new HashMap<>();
    /** object value to reference, in file order */
    final Map<String, ManagedObjectReference> objects = new LinkedHashMap<>();
    final Map<String, String> names = new HashMap<>();
    final Map<String, String> parents = new HashMap<>();

    /**
     * The inventory as it is now: the file is read again when its size or modification time changed.
     */
    static synchronized Inventory current() {
        String file = System.getProperty(FILE_PROPERTY);
        try {
            if (file == null) {
                if (current == null || loadedFrom != null) {
                    try (InputStream in = Inventory.class.getResourceAsStream("inventory.txt")) {
                        current = parse(in);
                    }
                    loadedFrom = null;
                }
            } else {
                Path path = Paths.get(file);
                String stamp = Files.size(path) + "@" + Files.getLastModifiedTime(path).toMillis();
                if (current == null || !file.equals(loadedFrom) || !stamp.equals(loadedStamp)) {
                    try (InputStream in = Files.newInputStream(path)) {
                        current = parse(in);
                    }
                    loadedFrom = file;
                    loadedStamp = stamp;
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the stand-in inventory " + file, e);
        }
        return current;
    }

    private static Inventory parse(InputStream in) throws IOException {
        Inventory inv = new Inventory();
        Map<String, String> parentNames = new HashMap<>();
        Map<String, String> valueByName = new HashMap<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null;) {
            String[] f = line.trim().split("\\s+");
            if (f[0].isEmpty() || f[0].startsWith("#")) {
                continue;
            }
            switch (f[0]) {
            case "login":
                inv.user = f[1];
                inv.password = f[2];
                break;
            case "uuid":
                inv.uuid = f[1];
                break;
            case "counter":
                PerfCounterInfo pci = new PerfCounterInfo();
                pci.setKey(Integer.parseInt(f[1]));
                pci.setGroupInfo(description(f[2]));
                pci.setNameInfo(description(f[3]));
                pci.setRollupType(PerfSummaryType.fromValue(f[4]));
                pci.setUnitInfo(description(f[5]));
                inv.counters.put(pci.getKey(), pci);
                inv.instances.put(pci.getKey(), f.length > 6 ? Arrays.asList(f[6].split(",")) : Collections.<String>emptyList());
                break;
            default:
                ManagedObjectReference mor = new ManagedObjectReference();
                mor.setType(f[0]);
                mor.setValue(prefix(f[0]) + f[1]);
                inv.objects.put(mor.getValue(), mor);
                inv.names.put(mor.getValue(), f[1]);
                valueByName.put(f[1], mor.getValue());
                if (f.length > 2) {
                    parentNames.put(mor.getValue(), f[2]);
                } else {
                    inv.root = mor;
                }
            }
        }
        for (Map.Entry<String, String> e : parentNames.entrySet()) {
            inv.parents.put(e.getKey(), valueByName.get(e.getValue()));
        }
        return inv;
    }

    private static ElementDescription description(String key) {
        ElementDescription d = new ElementDescription();
        d.setKey(key);
        return d;
    }

    private static String prefix(String type) {
        switch (type) {
        case "Folder":
            return "group-";
        case "Datacenter":
            return "datacenter-";
        case "ClusterComputeResource":
            return "domain-";
        case "HostSystem":
            return "host-";
        case "VirtualMachine":
            return "vm-";
        default:
            return type.toLowerCase() + "-";
        }
    }

    boolean contains(ManagedObjectReference mor) {
        return mor != null && objects.containsKey(mor.getValue());
    }

    /** Hosts and VMs have real-time (20 s) statistics; clusters, datacenters and folders don't. */
    boolean isRealtime(ManagedObjectReference mor) {
        return "HostSystem".equals(mor.getType()) || "VirtualMachine".equals(mor.getType());
    }

    /** The objects under the container (its children, or all its descendants) whose type is one of types. */
    List<ManagedObjectReference> contents(ManagedObjectReference container, List<String> types, boolean recursive) {
        List<ManagedObjectReference> result = new ArrayList<>();
        for (ManagedObjectReference mor : objects.values()) {
            // A type matches only exactly or through "ManagedEntity". Asking for "ComputeResource"
            // therefore finds no ClusterComputeResource here, while a vCenter container view also
            // returns subtypes of the types asked for.
            if (!types.contains(mor.getType()) && !types.contains("ManagedEntity")) {
                continue;
            }
            for (String p = parents.get(mor.getValue()); p != null; p = recursive ? parents.get(p) : null) {
                if (p.equals(container.getValue())) {
                    result.add(mor);
                    break;
                }
            }
        }
        return result;
    }
}
