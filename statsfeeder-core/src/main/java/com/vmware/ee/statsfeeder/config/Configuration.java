package com.vmware.ee.statsfeeder.config;

import com.vmware.ee.statsfeeder.ReceiverDefinition;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Read-only view over the builder's values. build() passes the builder itself in, so builder calls
 * made after build() still show up here.
 */
public final class Configuration {

	private ConfigurationValues values;
	
	Configuration(ConfigurationValues values) {
		this.values = values;
	}
	
	/**
	 * @return the receivers
	 */
	public Collection<ReceiverDefinition> getReceiverDefinitions() {
		// Returns a view of the receiver map's values, so receivers added later through the same
		// builder appear in it.
		return values.receivers.values();
	}
	
	public EntityConfiguration getEntityConfig() {
		return values.entityConfig;
	}
	/**
	 * @return Frequency at which stats has to be collected
	 */
	public int getFrequency() {
		return values.frequency;
	}
	
	/**
	 * @return Frequency in seconds at which stats has to be collected
	 */
	public int getFrequencyInSeconds() {
		// Any unit other than "second" (in any case) is read as minutes. For example, frequency 5
		// with unit "minute" gives 300. A null unit throws NullPointerException.
		if (values.frequencyUnit.equalsIgnoreCase("second")) {
			return values.frequency;
		} else {
			return values.frequency * 60;
		}
	}
	
	/**
	 * @return Unit of the frequency at which stats has to be collected
	 */
	public String getFrequencyUnit() {
		return values.frequencyUnit;
	}
	
	/**
	 * @return Determines if the config is self collector or feeder
	 */
	public boolean isFeeder() {
		return values.isFeeder;
	}
	
	/**
	 * @return log config file to be used.
	 */
	public String getLogConfigFile() {
		return values.logConfigFile;
	}

	/**
	 * @return Minimum number of threads for polling the stats
	 */
	public int getMinThreads() {
		// The thread count is capped at maxThreads. For example, 150 threads with max 100 gives
		// 100. If the thread count was never set, this returns 0.
		return Math.min(values.maxThreads, values.numberOfThreads);
	}
	
	/**
	 * @return Maximum number of threads for polling the stats
	 */
	public int getMaxThreads() {
		return values.maxThreads;
	}
	
	/**
	 * @return Get the idle time for thread
	 */
	public int getIdleThread() {
		return values.idleThread;
	}
	
	/**
	 * @return Get timezone from config.
	 */
	public TimeZone getTimeZone() {
		// With no timezone set, the JVM default is used. An unrecognised id makes
		// TimeZone.getTimeZone return GMT.
		return values.timezone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(values.timezone);
	}
	
	public static ConfigurationBuilder builder() {
		return new ConfigurationValues();
	}

	/**
	 * Defaults apply when the XML leaves a value out: unit "second", 100 max threads, idle 600,
	 * CSV on.
	 */
	private static class ConfigurationValues  implements ConfigurationBuilder {
		Map<String, ReceiverDefinition> receivers = new HashMap<>();
		int numberOfThreads;
		int frequency;
		String frequencyUnit = "second";
		boolean isCSV = true;
		boolean isFeeder;
		String logConfigFile;
		int maxThreads = 100;
		int idleThread = 600;
		String timezone = null;
		EntityConfiguration entityConfig;
		
		/**
		 * @param config Configuration of the entities to be collected.
		 */
		@Override
		public ConfigurationBuilder withEntityConfig(EntityConfiguration config) {
			this.entityConfig = config;
			return this;
		}

		/**
		 * @param numberOfThreads Number of minimum threads for collector
		 */
		@Override
		public ConfigurationBuilder withThreadCount(int numberOfThreads) {
			this.numberOfThreads = numberOfThreads;
			return this;
		}
		/**
		 * @param isFeeder Determines if stats can be consumed directly (be self collector)
		 */
		@Override
		public ConfigurationBuilder asFeeder(boolean isFeeder) {
			this.isFeeder = isFeeder;
			return this;
		}

		@Override
		public ConfigurationBuilder andFrequency(int frequency) {
			this.frequency = frequency;
			return this;
		}
		
		@Override
		public ConfigurationBuilder andMaxThreads(int maxThreads) {
			this.maxThreads = maxThreads;
			return this;
		}
		
		@Override
		public ConfigurationBuilder andIdleThreads(int idleThreads) {
			this.idleThread = idleThreads;
			return this;
		}
		
		@Override
		public ConfigurationBuilder andFrequencyUnit(String frequencyUnit) {
			this.frequencyUnit = frequencyUnit;
			return this;
		}
		
		/**
		 * @param fileName log config file to be used by Stats feeder. 
		 */
		@Override
		public ConfigurationBuilder andLogConfigFile(String fileName) {
			this.logConfigFile = fileName;
			return this;
		}
		
		@Override
		public ConfigurationBuilder andTimezone(String timezone) {
			this.timezone = timezone;
			return this;
		}
		/**
		 * @param receiver - Adds receiver to the list of preconfigured receivers  
		 */
		@Override
		public ConfigurationBuilder addReceiver(ReceiverDefinition receiver) {
			// Receivers are keyed by name, so a later receiver with the same name replaces the
			// earlier one.
			receivers.put(receiver.getName(), receiver);
			return this;
		}
		
		@Override
		public ConfigurationBuilder isCSV(boolean isCSV) {
			this.isCSV = isCSV;
			return this;
		}
		
		@Override
		public Configuration build() {
			return new Configuration(this);
		}
	}
	
	public interface ConfigurationBuilder {

		ConfigurationBuilder withThreadCount(int numberOfThreads);

		ConfigurationBuilder asFeeder(boolean isFeeder);
		
		ConfigurationBuilder andFrequency(int frequency);
		
		ConfigurationBuilder andMaxThreads(int maxThreads);
		
		ConfigurationBuilder andIdleThreads(int idleThreads);
		
		ConfigurationBuilder andFrequencyUnit(String frequencyUnit);
		
		ConfigurationBuilder andLogConfigFile(String logConfigFile);
		
		ConfigurationBuilder andTimezone(String timezone);
		
		ConfigurationBuilder addReceiver(ReceiverDefinition def);
		
		ConfigurationBuilder isCSV(boolean isCSV);
		
		ConfigurationBuilder withEntityConfig(EntityConfiguration config);
		
		Configuration build();
		
	}	
}
