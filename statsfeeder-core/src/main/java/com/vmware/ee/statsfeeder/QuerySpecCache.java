package com.vmware.ee.statsfeeder;

import com.vmware.ee.statsfeeder.ds.Entity;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfFormat;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfQuerySpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class that maps the entity to its perf query specs. The class maintains
 * these as a cache, one entry per entity, so that they can be used repeatedly
 * for regular polling for metric information.
 * 
 */
public final class QuerySpecCache
{

  // map entities to a list of Perf Query Specs, one per stat list,
  // where each Perf Query Spec has all the metric IDs of that stat list
  private ConcurrentHashMap<String, List<PerfQuerySpec>> querySpecMap = new ConcurrentHashMap<String, List<PerfQuerySpec>>();
  /**
   * Interval IDs are used as sampling periods in seconds: 20 for realtime, 300 for historical.
   * Feeder mode divides by them.
   */
  private final int DEFAULT_HISTORICAL_INTERVAL_ID = 300;
  private final int REALTIME_INTERVAL_ID = 20;
  private final ExecutionContext context;
  
  private Log logger = LogFactory.getLog(QuerySpecCache.class);
  
  public QuerySpecCache(ExecutionContext context)
  {
     this.context = context;
  }

  /**
   * Caches the PerfQuerySpec for the metric Ids in each Entity.
   */
  public void initPerfQuerySpec(
      Map<String, ManagedObjectReference> morefMap,
      Map<String, Entity> sfEntityMap)
  {
    // Driven by morefMap. Every name in it must also have an Entity in sfEntityMap.
    Set<String> sfEntityNames = morefMap.keySet();
    Iterator<String> sfEntityNamesIterator = sfEntityNames.iterator();
    
    while (sfEntityNamesIterator.hasNext()) {
      String sfEntityName = sfEntityNamesIterator.next();
      Entity sfEntity = sfEntityMap.get(sfEntityName);
      ManagedObjectReference entityMOREF = morefMap
          .get(sfEntityName);

      // Replaces any earlier list stored for this name.
      querySpecMap.put(sfEntityName,buildQuerySpecList(sfEntityName,entityMOREF,sfEntity));
    }
  }

  /**
   * Builds the Perf query specs for an entity and registers a stats retriever
   * for it with the feeder.
   * 
   * @param sfEntityName
   *          Name of the entity
   * @param entityMOREF
   *          ManagedObjectReference for the entity
   * @param sfEntity
   *          Object of type Entity for which metric info has to be obtained
   */
  public void addToPerfQuerySpecCache(String sfEntityName,ManagedObjectReference entityMOREF,Entity sfEntity)
  {
    
    List<PerfQuerySpec> pqSpecList = buildQuerySpecList(sfEntityName,entityMOREF,sfEntity);

    PerfQuerySpec[] entityPQSpecArr = new PerfQuerySpec[pqSpecList.size()];
    entityPQSpecArr = pqSpecList.toArray(entityPQSpecArr);
    
    // The retriever is keyed by the entity details string, the same key
    // removeFromPerfQuerySpecCache uses to unregister it.
    String entityName = context.getMorefRetriever().getEntityDetailsStr(sfEntityName);
    context.getFeeder().addStatsRetriever(entityName,new StatsRetriever(context,entityName,entityPQSpecArr));
  }

  private static PerfQuerySpec getPerfQuerySpec(PerfQuerySpec pqSpec, ManagedObjectReference entityMor,
      int counterId, int intervalId, int maxSamples, boolean isCSV)
  {
    // A null spec starts a new one. Otherwise the metric ID is appended, and the interval, max
    // samples, entity and format are overwritten, so the last call's values win.
    if (pqSpec == null) {
      pqSpec = new PerfQuerySpec();
    }
    pqSpec.setIntervalId(intervalId);
    pqSpec.setMaxSample(maxSamples);
    
    PerfMetricId pmid = new PerfMetricId();
    pmid.setCounterId(counterId);
    // "*" requests every instance of the counter.
    pmid.setInstance("*");
    
    List<PerfMetricId> pmidCurrArr = pqSpec.getMetricId();
    pmidCurrArr.add(pmid);
    pqSpec.setEntity(entityMor);
    
    if (isCSV) {
      pqSpec.setFormat(PerfFormat.CSV.toString().toLowerCase());
    }
    return pqSpec;
  }

  public List<PerfQuerySpec> buildQuerySpecList(String sfEntityName,
      ManagedObjectReference entityMOREF,Entity sfEntity){
    List<StatList> statLists = sfEntity.getStatLists();
    boolean isCSV = sfEntity.isCSV();
    PerfQuerySpec pqSpec;
    
    List<PerfQuerySpec> pqSpecList = new ArrayList<PerfQuerySpec>();
    Map<Integer, PerfMetricId> pmidMap = new HashMap<Integer, PerfMetricId>();

    for (StatList s : statLists) {
      int maxSamples = s.getMaxSamples();
      int intervalId = s.getIntervalId();

      // Reset for each stat list, so each list yields its own spec.
      pqSpec = null;

      for (String stat : s.getStatList()) {
        int counterId = context.getCounterInfo().getPerfCounterId(stat);
        // Unknown counter names are skipped with a warning instead of failing the whole entity.
        if (counterId < 0) {
          logger.warn(String.format("Counter %s doesn't exist...........", stat));
          continue;
        }

        // fall back to the historical interval if the entity type has no realtime stats
        if (intervalId == REALTIME_INTERVAL_ID
            && !context.getEntityMetricIdsCache().isRealtimeSupported(entityMOREF.getType())) {
          // The change persists for the remaining stats of this list, since intervalId is not
          // reset per stat.
          intervalId = DEFAULT_HISTORICAL_INTERVAL_ID;
        }

        // if in feeder mode auto calc how many samples we need and adjust if
        // necessary so that we can poll without samples loss
        if (context.getConfiguration().isFeeder()) {
          // Integer division, e.g. frequency 310 s over interval 20 gives 15 samples. maxSamples
          // is only ever raised, never lowered.
          int expectedMaxSamples = (context.getConfiguration().getFrequencyInSeconds() / intervalId);
          if (maxSamples < expectedMaxSamples) {
            maxSamples = expectedMaxSamples;
          }
        }
        
        pqSpec = getPerfQuerySpec(pqSpec, entityMOREF, counterId,intervalId, maxSamples, isCSV);
      }
      // a list none of whose counters is known gives no spec
      if (pqSpec != null) {
        pqSpecList.add(pqSpec);
      }
    }
    
    return pqSpecList;
  }
  
  /** 
   * Will remove a PerfQuerySpec from the cache
   * @param sfEntityName the name of the entity to be removed
   */
  public void removeFromPerfQuerySpecCache(String sfEntityName)
   {
      // first remove it from the map
      this.querySpecMap.remove(sfEntityName);
      
      // Same key addToPerfQuerySpecCache used when it registered the retriever.
      String entityName =  context.getMorefRetriever().getEntityDetailsStr(sfEntityName);
      
      // then unregister the stats retriever from the feeder
      context.getFeeder().removeStatsRetriever(entityName);
   }
  
  /** 
   * Will remove the PerfQuerySpecs for all the given entities
   * @param sfEntityName the names of the entities to be removed
   */   
   public void removeFromPerfQuerySpecCache(Collection<String> sfEntityName)
   {
      for(String s: sfEntityName){
         this.removeFromPerfQuerySpecCache(s);   
      }
   }

   /**
    * Returns the internal perf query spec map that
    * associates an entity name and a list of perf query spec objects.
    *
    * @return map of entity name to its perf query specs
    */
   public ConcurrentMap<String,List<PerfQuerySpec>> getPerfQuerySpecMap()
   {
     // Returns the live map, not a copy.
     return this.querySpecMap;
   }
}
