/*
 * Carries one performance sample: entity name, full stat name, unit and integer value. compareTo
 * orders samples by value, largest first, for use in sorting.
 */
package com.vmware.ee.statsfeeder.ds;

public class PerfDataDS implements Comparable<PerfDataDS> {
	private String entityName;
	private String fullStatName;
	private String statUnit;
	private int statVal;
	
	public PerfDataDS(String entityName, String fullStatName, String statUnit, int statVal) {
		this.entityName = entityName;
		this.fullStatName = fullStatName
;
		this.statUnit = statUnit;
		this.statVal = statVal;
	}
	
	public String getEntityName() {
		return this.entityName;
	}
	
	public String getFullStatName() {
		return this.fullStatName;
	}

	public String getStatUnit() {
		return this.statUnit;
	}

	public int getStatVal() {
		return this.statVal;
	}
	
	// Orders by descending stat value.
	@Override
	public int compareTo(PerfDataDS o) {
		int retVal = 0;
		// Example: this=5 and o=9 gives 1, so the larger value 9 sorts ahead.
		if (o.statVal > this.statVal) {
			retVal = 1;
		} else if(o.statVal < this.statVal)  {
			retVal = -1;
		} else if (o.statVal == this.statVal)  {
			retVal = 0;
		}
		return retVal;
	}

	public void print() {
		System.out.println(String.format("Entity Name: %s",this.entityName));
		System.out.println(String.format("Stat Name: %s", this.fullStatName));
		System.out.println(String.format("Stat Unit: %s", this.statUnit));
		System.out.println(String.format("Stat Val: %d", this.statVal));
	}
}
