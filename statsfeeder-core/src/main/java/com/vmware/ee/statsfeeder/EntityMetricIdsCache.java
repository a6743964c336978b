package com.vmware.ee.statsfeeder;

import com.vmware.ee.common.VimConnectionException;
import com.vmware.ee.statsfeeder.ds.Entity;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfProviderSummary;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class that performs a one time metric ID {PerfMetricId } query and
 * caches them for later reuse in building query spec for the perf data. This
 * class also stores performance manager provider summary info for different
 * entity types.
 * 
 */
public final class EntityMetricIdsCache
{

  // map entityName to its metric IDs
  private ConcurrentMap<String, PerfMetricId[]> metricIdMap = new ConcurrentHashMap<String, PerfMetricId[]>();
  /**
   * One summary per managed object type, not per entity. All entities of a type share it.
   */
  private ConcurrentMap<String,PerfProviderSummary> providerSummaryMap = new ConcurrentHashMap<String,PerfProviderSummary>();
  
  private ExecutionContext context;

  private Log logger = LogFactory.getLog(EntityMetricIdsCache.class);
  
  public EntityMetricIdsCache(ExecutionContext context)
  {
     this.context = context;
  }
  
  /**
   * Passes no start or end time. Any server error is rethrown as VimConnectionException.
   */
  private List<PerfMetricId> getAvailablePerfMetricIds(ManagedObjectReference entityMor, Integer intervalId)
  {
    List<PerfMetricId> pmArr = null;
    try {
      pmArr = context.getConnection().getVimPort().queryAvailablePerfMetric(
          context.getConnection().getPerfManager(), entityMor, null, null, intervalId);
    } catch (Exception e) {
      logger.error(e.getLocalizedMessage());
      throw new VimConnectionException(e.getLocalizedMessage(), e);
    }
    return pmArr;
  }

  /**
   * Returns the PerfProviderSummary object for the managed entity type
   * 
   * @param mor
   *          ManagedObjectReference for the entity to get the provider summary of
   * @return PerfProviderSummary that describes the capability of the entity
   */
  private PerfProviderSummary getPerfProviderSummary(ManagedObjectReference mor)
  {
    PerfProviderSummary retVal = null;
    try {
      retVal = context.getConnection().getVimPort().queryPerfProviderSummary(context.getConnection().getPerfManager(), mor);
      // Every summary fetched from the server is also printed to stdout.
      printPerfProviderSummary(retVal);
    } catch (Exception e) {
      logger.error(e.getLocalizedMessage());
      throw new VimConnectionException(e.getLocalizedMessage(), e);
    }
    return retVal;
  }

  /**
   * Stores the provider summary for the distinct VimTypes represented by
   * ManagedObjectReference's Type
   * 
   * @param morefMap
   *          Map of Managed Object references identified by entity name
   */
  public void initProviderSummary(ConcurrentMap<String, ManagedObjectReference> morefMap)
  {
    Set<String> keys = morefMap.keySet();
    for(String s : keys) {
      ManagedObjectReference moref = morefMap.get(s);
      // Only the first entity of each type triggers a query. Later entities with the same type
      // reuse the stored summary.
      if (providerSummaryMap.get(moref.getType()) == null) {
        PerfProviderSummary pps = getPerfProviderSummary(moref);
        // A null summary is not stored, so the next entity of that type queries again.
        if (pps != null) {
           providerSummaryMap.put(moref.getType(), pps);
        }
      }
    }
  }

  /**
   * Obtain the MetricID list for all the statistics that need to be polled in
   * the infrastructure and store them in a cache.
   * 
   * @param morefMap
   *          Map of Managed Object references identified by entity name
   * @param sfEntityMap
   *          Map of configured monitored entities identified by entity name
   */
  public void initMetricIds(ConcurrentMap<String, ManagedObjectReference> morefMap,
      Map<String, Entity> sfEntityMap)
  {
    Set<String> keys = morefMap.keySet();
    for(String s : keys) {
      // Every name in morefMap must also have an Entity in sfEntityMap, or this line throws
      // NullPointerException.
      List<PerfMetricId> pmidArr = getAvailablePerfMetricIds(
          morefMap.get(s), sfEntityMap.get(s).getIntervalId());
      if (pmidArr != null) {
        // A null result leaves any earlier array for this name in place.
        metricIdMap.put(s, pmidArr.toArray(new PerfMetricId[pmidArr.size()]));
      }
    }
  }

  /**
   * Returns all the metric IDs for each entity name
   * 
   * @return maps to PerfMetricId[] (array of metric ids for the entity)
   */
  public ConcurrentMap<String,PerfMetricId[]> getMetricIdsMap()
  {
    // Returns the live map, not a copy.
    return metricIdMap;
  }

  /**
   * Get the provider summary per entity-type
   * 
   * @return Map of VimType(Entity type) to provider summary
   */
  public ConcurrentMap<String,PerfProviderSummary> getProviderSummaryMap() {
    // Returns the live map, not a copy.
    return providerSummaryMap;
  }

  /**
   * Checks if a specific entity type is supported for realtime sampling.
   * 
   * @param s
   *          VimType for the entity
   * @return true if realtime info is supported or else false
   */
  public boolean isRealtimeSupported(String s)
  {
    // Types with no stored summary report false. QuerySpecCache then falls back to the historical
    // interval.
    boolean retVal = false;
    PerfProviderSummary pps = providerSummaryMap.get(s);
    if (pps != null) {
      retVal = pps.isCurrentSupported();
    }
    return retVal;
  }

  /**
   * This method outputs a pretty printed provider summary
   * @param pps
   *          Provider summary for an entity
   */
  public void printPerfProviderSummary(PerfProviderSummary pps)
  {
    System.out.println("-----------------------------");
    System.out.println("Managed entity: " + pps.getEntity());
    System.out.println("Current supported: " + pps.isCurrentSupported());
    System.out.println("Refresh rate: " + pps.getRefreshRate());
    System.out.println("Summary supported: " + pps.isSummarySupported());
    System.out.println("-----------------------------");
  }

  /**
   * Prints the metric IDs for an entity
   * 
   * @param pmArr
   *          Metric ID array for an entity
   */
  public void printMetricIds(PerfMetricId[] pmArr)
  {
    System.out.println("-----------------------------");
    // pmArr must not be null.
    for(PerfMetricId pmid : pmArr) {
      System.out.println("CounterID: " + pmid.getCounterId());
      System.out.println("Instance:***" + pmid.getInstance() + "***\n");
    }
    System.out.println("-----------------------------");
  }
}
