package com.vmware.ee.statsfeeder.config;

/**
 * The configuration file could not be loaded.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String msg, Throwable t) {
        super(msg, t);
    }
}
