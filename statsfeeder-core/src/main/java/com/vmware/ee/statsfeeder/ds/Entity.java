/*
 * Holds one monitored entity's settings: name, type, interval id, sample limit, CSV flag, stat
 * lists and the receivers it is meant for. The constructors are package-private, so outside code
 * goes through builder(). isApplicable filters by receiver, and equals compares the settings
 * loosely.
 */
package com.vmware.ee.statsfeeder.ds;

import com.vmware.ee.statsfeeder.StatList;

import java.util.Collections;
import java.util.List;

public class Entity {
	private final String name;
	private final String type;
	private final int intervalId;
	private final int maxSamples;
	public final boolean isCSV;
	private final List<StatList> statLists; 
	private List<String> receiverList;
	
	Entity(String name, String type, int interval, int maxSamples, boolean csv, List<StatList> statLists) {
		this.name = name;
		this.type = type;
		this.intervalId = interval;
		this.maxSamples = maxSamples;
		this.isCSV = csv;
		this.statLists = statLists;
		// Starts with no receivers, which isApplicable treats as applying to every reference.
		this.receiverList = Collections.EMPTY_LIST;
	}

	Entity(String entityName,
		String entityType,
	 	int entityIntervalId,
		int entityMaxSamples,
		boolean isCsv,
		List<StatList> statLists,
		List<String> receiverList) {
		this(entityName, entityType, entityIntervalId, entityMaxSamples, isCsv, statLists);
		// The list is stored directly; a null list would make isApplicable and equals throw.
		this.receiverList = receiverList;
	}

	public String getName() {
		return this.name;
	}
	
	public String getType() {
		return this.type;
	}

	public int getIntervalId() {
		return this.intervalId;
	}
	
	public int getMaxSamples() {
		return this.maxSamples;
	}
	
	public boolean isCSV() {
		return this.isCSV;
	}
	
	public List<StatList> getStatLists() {
		// A read-only view backed by the stored list, so changes made to the builder's list after
		// build still show here.
		return Collections.unmodifiableList(this.statLists);
	}
	
	public void print() {
		System.out.println("Name: " + this.getName());
		System.out.println("Type: " + this.getType());
		List<StatList> statLists = this.getStatLists();
		for(StatList list: statLists) {
			// Prints each stat list's own interval and sample limit, not this entity's.
			System.out.println("Interval ID: " + list.getIntervalId());
			System.out.println("Max Samples: " + list.getMaxSamples());
			List<String> statsStrList = list.getStatList();
			for (String s: statsStrList) {
				System.out.println("Stat: " + s);
			}
		}
	}

	public List<String> getReceivers() {
		return receiverList;
	}

	public boolean isApplicable(String entityRef) {
		// Empty receivers means every reference matches; otherwise only listed ones do, compared
		// with String.equals.
		if (receiverList.size() == 0 || receiverList.contains(entityRef)) {
			return true;
		} else {
			return false;
		}
	}

	public static EntityBuilder builder() {
		return new EntityBuilder();
	}

	@Override
	public boolean equals(Object obj) {
		// A null or non-Entity argument throws. Name and type match ignoring case, and receivers
		// and stat lists are compared only by size, so ["a"] and ["b"] count as equal.
		Entity other = (Entity)obj;
		return ( other.getName().equalsIgnoreCase(this.getName()) &&
		other.getType().equalsIgnoreCase(this.getType()) &&
		other.getMaxSamples() == this.getMaxSamples() &&
		other.getIntervalId() == this.getIntervalId() &&
		other.isCSV() == this.isCSV() &&
		other.getReceivers().size() == this.getReceivers().size() &&
		other.getStatLists().size() == this.getStatLists().size());
	}
}
