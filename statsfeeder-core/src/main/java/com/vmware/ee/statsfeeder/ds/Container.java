/*
 * Models a monitored container: besides the Entity settings it keeps the child types parsed from a
 * comma-separated filter, an exception list, the names of children currently tracked, and its own
 * receiver list. Children are tracked by name through addChildToContainer,
 * removeChildFromContainer and isChildPresent. childEntity turns one child into a plain Entity
 * that inherits the container's interval, sample limit and stat lists. EntityBuilder.build creates
 * a Container when isContainer(true) was set.
 */
package com.vmware.ee.statsfeeder.ds;

import com.vmware.ee.statsfeeder.StatList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Container extends Entity {
	/**
	 * Filter split on commas: "a,b" gives two entries, and "a," gives just one because split drops
	 * trailing empty strings.
	 */
	private final String[] childType;
	private final List<String> exceptionList;
	private final List<String> childrenNamesList;
	/**
	 * Kept apart from Entity's receiver list, which stays empty for a Container because the
	 * six-argument super constructor is used, so getReceivers on a Container returns an empty list
	 * while isApplicable reads this field.
	 */
	private List<String> receiverList;
	
	public Container(String name,
                         String type,
                         String childFilter,
                         int interval, 
                         int maxSamples,
                         boolean csv,
                         List<StatList> statsList,
                         List<String> el) {
		super(name, type, interval, maxSamples, csv, statsList);
		// childFilter must not be null, or split throws a NullPointerException, so a builder
		// flagged as container needs andChildFilter before build.
		this.childType = childFilter.split(",");
		if (el != null) {
			// The given list is stored as is, not copied, so later changes to it show through
			// getExceptionList.
			exceptionList = el;
		} else {
			exceptionList = new ArrayList<String>();
		}
		childrenNamesList = new ArrayList<String>();
		// An empty receiver list makes isApplicable accept every entity reference.
		this.receiverList = Collections.EMPTY_LIST;
	}
	
	public Container(String name,
                         String type, 
                         String childFilter,
                         int interval, 
                         int maxSamples,
                         boolean csv,
                         List<StatList> statsList,
                         List<String> exceptionsList,
                         List<String> receiverList) {
		this(name, type, childFilter, interval, maxSamples, csv, statsList, exceptionsList);
		// A null or empty receiver list both fall back to the shared empty list; a non-empty one
		// is stored without copying.
		if (receiverList != null && receiverList.size() > 0) {
			this.receiverList = receiverList;
		} else {
			this.receiverList = Collections.EMPTY_LIST;
		}
	}
	
	public String[] getChildType() {
		return this.childType;
	}
	
	public List<String> getExceptionList() {
		return Collections.unmodifiableList(exceptionList);
	}
	
	public List<String> getChildrenNamesList() {
		return Collections.unmodifiableList(this.childrenNamesList);
	}

	/**
	 * The entity of a child of this container: it takes the container's interval, sample limit
	 * and stat lists.
	 */
	public Entity childEntity(String childName, String childType) {
		// The child is always CSV, whatever this container's flag, and gets no receivers, so its
		// isApplicable accepts any reference.
		EntityBuilder b = Entity.builder().withName(childName).andType(childType)
				.andInterval(getIntervalId()).andMaxSamples(getMaxSamples()).isCSV(true);
		for (StatList item : getStatLists()) {
			b.withStatsList(item);
		}
		return b.build();
	}

	public void addChildToContainer(String childName) {
		// Duplicates are not checked, so adding a name twice stores it twice.
		this.childrenNamesList.add(childName);
	}
	
	public void removeChildFromContainer(String childName) {
		// Removes only the first matching name, so after two adds of "x" one remove leaves
		// isChildPresent("x") true.
		this.childrenNamesList.remove(childName);
	}
	
	public boolean isChildPresent(String childName) {
		return this.childrenNamesList.contains(childName);
	}
	
	/**
	 * Appends a comma after every entry, so ["a","b"] prints as "a,b," and an empty array as "".
	 */
	private String getChildTypeStr() {
		String retVal = null;
		StringBuilder sb = new StringBuilder();
		for (String s: this.childType) {
			sb.append(s);
			sb.append(",");
		}
		retVal = sb.toString();
		return retVal;
	}
	
	public void print() {
		System.out.println("Name: " + this.getName());
		System.out.println("Type: " + this.getType());
		System.out.println("Child Type: " + getChildTypeStr());
		System.out.println("Interval ID: " + this.getIntervalId());
		System.out.println("Max Samples: " + this.getMaxSamples());
		
		for(StatList sl: this.getStatLists()) {
			for(String stat: sl.getStatList()) {
				System.out.println(String.format("Stat: %s",stat));
			}
		}
		
		for(String s: this.exceptionList) {
			System.out.println(String.format("Exception: %s", s));			
		}
		
		for(String s: this.childrenNamesList) {
			System.out.println(String.format("Child name: %s", s));
		}

	}

	@Override
	public boolean isApplicable(String entityRef) {
		// With receivers ["r1"], "r1" gives true and "r2" false; with none, any reference gives
		// true.
		return receiverList.size() == 0 || receiverList.contains(entityRef);
	}
	
	public boolean Equals(Object obj) {
		// Casts before comparing, so a non-Container argument throws ClassCastException; the
		// result is Entity.equals.
		Container other = (Container)obj;
		return super.equals(other);
	}
}
