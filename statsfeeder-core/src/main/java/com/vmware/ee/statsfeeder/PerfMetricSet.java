package com.vmware.ee.statsfeeder;

import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfMetricId;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This class has the metric block for a polling interval returned from the data source
 * Metrics are stored in the parallel Collections for the date and values.
 * 
 */
public class PerfMetricSet {
   
   /**
    * dates and values are parallel lists. Entry i of each forms one sample.
    */
   private PerfCounterInfo pci;
   private PerfMetricId pmid;
   private List<String> dates;
   private List<String> values;
   private int interval;
   private String entity;
   private String moref;
   
   public PerfMetricSet(String entity, 
                        String moref,
                        PerfCounterInfo counterInfo, 
                        PerfMetricId id,
                        int interval,
                        List<String> dates, 
                        List<String> values){
      this.pci        = counterInfo;
      this.pmid       = id;
      // The lists are stored as given, so later changes by the caller show through.
      this.dates      = dates;
      this.values     = values;
      this.interval   = interval;
      this.entity     = entity;
      this.moref      = moref;
   }
   
   /**
    * 
    * @return String the name of the counter
    */
   public String getCounterName()
   {
      // Same "group.name.rollup" form as the CounterInfo keys, so the result works with
      // getPerfCounterId.
      return String.format("%s.%s.%s",
         pci.getGroupInfo().getKey(), 
         pci.getNameInfo().getKey(), 
         pci.getRollupType().value());
   }
   
   /**
    * @return name of the entity for which these statistics are collected
    */
   public String getEntityName()
   {
      return this.entity;
   }
   
   /**
    * @return String with the moref id
    */
   public String getMoRef()
   {
      return this.moref;
   }
   
   /**
    * 
    * @return String the name of the statistics type. This defines the unit for the metric
    */
   public String getStatType() {
      return pci.getUnitInfo().getKey();
   }
   
   /**
    * Returns all the timestamps for the metric collected. 
    * @return Collection the collection of all timestamps
    */
   public Collection<String> getTimestamps() {
      return dates;
   }
   
   /**
    * Returns all the values for the metric collected. 
    * @return Collection the collection of all values
    */ 
   public Collection<String> getValues() {
      return values;
   }
   
   /**
    * Number of elements in the internal collection. This is likely the same
    * number of items in either call to getTimestamps or getValues() since the data is represented as a tuple
    * @return int size of all the internal data
    */
   public int size() {
      // Counts timestamps only. values is expected to have the same length.
      return dates.size();
   }
   
   /**
    * Inner class. Each instance belongs to the PerfMetricSet that created it.
    */
   public class PerfMetric {
      private String ts;
      private String value;
      
      PerfMetric(String ts, String value){
         this.ts     = ts;
         this.value  = value;
      }
      
      public String getTimestamp()
      {
         return ts;
      }
      
      public String getValue()
      {
         return value;
      }
   }
   
   /**
    * Returns an Iterator of individual metric values for each interval
    * @return Iterator Iterator of perf metrics in this fetch  
    */
   public Iterator<PerfMetric> getMetrics()
   {
      return new Iterator<PerfMetric>(){
          // Walks both lists in step. hasNext checks only dates, so a shorter values list makes
          // next throw NoSuchElementException.
          private Iterator<String> iterD = dates.listIterator();
          private Iterator<String> iterV = values.listIterator();
          public boolean hasNext(){
             return iterD.hasNext();
          }
  
          public PerfMetric next(){
             return new PerfMetric(iterD.next(),iterV.next());
          }
  
          public void remove(){
             return;
          }
      };
   }
   
   /**
    * Interval of collection.
    * @return int the interval for which data has been collected in seconds
    */
   public int getInterval() {
      // In seconds. DefaultStatsReceiver rounds timestamps down to a multiple of it.
      return interval;
   }
   
   /**
    * Instance ID for this.
    * @return String the instance of the metric id
    */
   public String getInstanceId() {
      return pmid.getInstance();
   }
   
   /**
    * Identification of the entity under monitoring
    * @return String the id of the entity
    */
   public String getId()
   {
      return moref;
   }
}
