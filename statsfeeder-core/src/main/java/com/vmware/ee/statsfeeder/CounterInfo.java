package com.vmware.ee.statsfeeder;

import com.vmware.ee.common.VimConnectionException;
import com.vmware.vim25.ArrayOfPerfCounterInfo;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the server's performance counter catalogue twice: by numeric counter ID and by the name
 * "group.name.rollup". Later lookups then need no server round trip.
 */
public final class CounterInfo {
   private final Map<Integer,PerfCounterInfo> counterInfoMap = new HashMap<Integer,PerfCounterInfo>();
   /**
    * Keyed by "group.name.rollup", the same form PerfMetricSet.getCounterName builds. The value is
    * the same ID used as the key in counterInfoMap.
    */
   private final Map<String,Integer> counters = new HashMap<String,Integer>();
   private ExecutionContext context;
   private Log logger = LogFactory.getLog(CounterInfo.class);

    public CounterInfo(ExecutionContext context) {
      this.context = context;
   }

   /**
    * This method initializes all available performance
    * counters in the infrastructure. These are obtained
    * using the properties collector
    *
    */
   public void initPerfCounters() {
      logger.info("Initializing PerfCounters");
      try {
         //Create PropertySpec
         PropertySpec propertySpec = new PropertySpec();
         // With all set to false, only the listed perfCounter path is returned, not every property
         // of the PerformanceManager.
         propertySpec.setAll(Boolean.FALSE);
         propertySpec.getPathSet().add("perfCounter");
         propertySpec.setType("PerformanceManager");

         //Create ObjectSpec
         ObjectSpec objectSpec = new ObjectSpec();
         objectSpec.setObj(context.getConnection().getPerfManager());

         PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();
         propertyFilterSpec.getPropSet().add(propertySpec);
         propertyFilterSpec.getObjectSet().add(objectSpec);
         ArrayList<PropertyFilterSpec> propertyFilterSpecs = new ArrayList<PropertyFilterSpec>();
         propertyFilterSpecs.add( propertyFilterSpec );

         String token;
         // Pages through the property collector. The first page comes from retrievePropertiesEx
         // and each later page from continueRetrievePropertiesEx with the previous token. A null
         // or empty page ends the loop.
         for (RetrieveResult rslts = context.getConnection().getVimPort().retrievePropertiesEx(context.getConnection().getPropertyCollector(),
                                                  propertyFilterSpecs,
                                                  new RetrieveOptions());
              rslts != null && rslts.getObjects() != null && rslts.getObjects().size() > 0;
              rslts = context.getConnection().getVimPort().continueRetrievePropertiesEx(context.getConnection().getPropertyCollector(),
                                                                      token)){
            // Read before the page is processed so the loop's update step can request the next
            // page with it.
            token = rslts.getToken();
            List<ObjectContent> oCont = rslts.getObjects();

            for( ObjectContent oc : oCont) {

               List<DynamicProperty> dps = oc.getPropSet();
               if(dps != null){
                  for(DynamicProperty dp : dps) {
                     // Only the perfCounter path was requested, so every property value is treated
                     // as an ArrayOfPerfCounterInfo.
                     List<PerfCounterInfo> pciArr = ((ArrayOfPerfCounterInfo)dp.getVal()).getPerfCounterInfo();
                     for(PerfCounterInfo pci : pciArr) {
                            String fullCounter = pci.getGroupInfo().getKey() + "." +
                                                 pci.getNameInfo().getKey() + "." +
                                                 pci.getRollupType().value();
                            if ( logger.isDebugEnabled() ) {
                               logger.debug(fullCounter + " - " + pci.getKey());
                            }

                            // Duplicates are only logged. The later entry replaces the earlier one
                            // in both maps.
                            Integer key = pci.getKey();
                            if(counterInfoMap.containsKey(key)) {
                               logger.warn("Duplicate ID detected " + fullCounter + " - " + pci.getKey());
                            }

                            counterInfoMap.put(key, pci);

                            if (counters.containsKey(fullCounter)) {
                               logger.warn("Duplicate counter detected " + fullCounter + " - " + pci.getKey());
                            }

                            counters.put(fullCounter, pci.getKey());
                     }
                  }
               }
            }

            // A null token marks the last page. Stopping here keeps continueRetrievePropertiesEx
            // from being called without a token.
            if(token == null) {
               break;
            }
         }
      } catch (Exception e) {
         // Any failure, including a cast or null error while reading a page, is rethrown as
         // VimConnectionException. Both maps may then hold only the pages read so far.
         logger.error(e.getLocalizedMessage(), e);
         throw new VimConnectionException(e.getMessage(), e);
      }
   }

   /**
    *
    * Obtains performance counter info for the specified counter IDs.
    *
    * @param counterIds IDs of the counters to query
    * @return List<PerfCounterInfo> the list of counter info blocks for the
    * counters specified.
    */
   public List<PerfCounterInfo> getPerfCounters(List<Integer> counterIds) throws RemoteException, RuntimeFaultFaultMsg
      {
         // Asks the server on every call. The cached maps are neither read nor updated.
         return context.getConnection().getVimPort().queryPerfCounter(context.getConnection().getPerfManager(), counterIds);
      }

   /**
    * Returns the cached list of performance counters (counter names) used in this session.
    * @return The Map<String, Integer> of counter names
    */
   public Map<String, Integer> getCounters()
      {
         // Returns the live map, so changes made by a caller affect later ID lookups.
         return counters;
      }

   /**
    * Fetches the PerfCounterInfo for a counter ID
    * @param counterId Counter ID for which info is needed
    * @return PerfCounterInfo for the requested counter ID or null if ID is not found
    */
   public PerfCounterInfo getPerfCounterInfo(int counterId) {
      return counterInfoMap.get(counterId);
   }

   /**
    * Looks up the performance counter ID in the cached counter names
    * @param counterStr String representing the counter name in the form Group.Name.RollupType
    * @return Counter ID int value for the counter specified or -1 if counter is not found
    */
   public int getPerfCounterId(String counterStr){
         // -1 means the name is not in the catalogue. QuerySpecCache treats any negative result as
         // unknown.
         int retVal = -1;

         Integer counterId = counters.get(counterStr);
         if(counterId != null) {
            retVal = counterId.intValue();
         }
         return retVal;
      }

   /**
    * Prints performance counter description and ID
    * @param pci PerfCounterInfo for a particular counter
    */
   public void printPerfCounterInfo (PerfCounterInfo pci){
         String fullCounter = pci.getGroupInfo().getKey() + "." +
            pci.getNameInfo().getKey() + "." +
            pci.getRollupType().value();
         System.out.println(String.format("%s --- %d", fullCounter, pci.getKey()));
      }

}
