/*
 * Holds one receiver entry from the configuration, set through setters. Its Properties object is
 * created once and returned as it is, so entries are added through getProperties.
 */
package com.vmware.ee.statsfeeder;

import java.util.Properties;

/**
 * A receiver named in the configuration: its name, class and properties.
 */
public class ReceiverDefinition {

    private String name;
    private String className;
    private final Properties properties = new Properties();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public Properties getProperties() {
        return properties;
    }
}
