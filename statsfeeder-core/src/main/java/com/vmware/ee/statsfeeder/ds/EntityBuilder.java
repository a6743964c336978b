/*
 * Collects entity settings through chained calls and, in build, creates either a Container or a
 * plain Entity. Each setter returns the builder itself, and repeated list calls add entries rather
 * than replacing them.
 */
package com.vmware.ee.statsfeeder.ds;

import com.vmware.ee.statsfeeder.StatList;

import java.util.ArrayList;
import java.util.List;

public class EntityBuilder {
	private String name;
	private String type;
	private int intervalId;
	private int maxSamples;
	/**
	 * Entities are CSV unless isCSV(false) is called, and plain rather than container unless
	 * isContainer(true) is called.
	 */
	private boolean isCSV = true;
	private List<StatList> statLists = new ArrayList<>();
	private List<String> receiverList = new ArrayList<>();
	private boolean isContainer = false;

	private List<String> exceptionList = new ArrayList<>();
	/**
	 * Used only for containers and must be set for them, since Container splits it without a null
	 * check.
	 */
	private String childFilter;

	public EntityBuilder withName(String name) {
		this.name = name;
		return this;
	}

	public EntityBuilder andType(String type) {
		this.type = type;
		return this;
	}

	public EntityBuilder andInterval(int interval) {
		this.intervalId = interval;
		return this;
	}

	public EntityBuilder andMaxSamples(int maxSamples) {
		this.maxSamples = maxSamples;
		return this;
	}

	public EntityBuilder isCSV(boolean flag) {
		this.isCSV = flag;
		return this;
	}

	public EntityBuilder isContainer(boolean flag) {
		this.isContainer = flag;
		return this;
	}

	public EntityBuilder withReceiver(String receiver) {
		// Appends without de-duplication.
		this.receiverList.add(receiver);
		return this;
	}

	public EntityBuilder withReceivers(List<String> receivers) {
		this.receiverList.addAll(receivers);
		return this;
	}

	public EntityBuilder withStatsList(StatList list) {
		this.statLists.add(list);
		return this;
	}

	public EntityBuilder withStatsLists(List<StatList> lists) {
		this.statLists.addAll(lists);
		return this;
	}

	public EntityBuilder withException(String exception) {
		this.exceptionList.add(exception);
		return this;
	}

	public EntityBuilder andChildFilter(String filter) {
		this.childFilter = filter;
		return this;
	}

	public Entity build() {
		if (this.isContainer) {
			// Exceptions and child filter reach only this branch; an empty receiver list is
			// swapped for the shared empty list.
			return new Container(name, type, childFilter, intervalId, maxSamples, isCSV, statLists, exceptionList, receiverList);               
		} else {
			// The builder's own lists go to the entity without copying, so calling list methods on
			// this builder after build alters the built entity's lists.
			return new Entity(name, type, intervalId, maxSamples, isCSV, statLists, receiverList);
		}
	}
}
