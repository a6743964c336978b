package com.vmware.ee.statsfeeder;

import com.vmware.ee.common.VimConnection;
import com.vmware.ee.common.VimConnectionException;
import com.vmware.ee.common.VimConnectionFactory;
import com.vmware.ee.statsfeeder.config.Configuration;
import com.vmware.ee.statsfeeder.config.ConfigurationLoader;
import com.vmware.ee.statsfeeder.config.EntityConfiguration;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the main class that maintains the lifecycle of the logic to poll and
 * plug the data collection into a client. This class loads the configuration
 * from the external file if specified
 * 
 * The user is responsible for initializing the @see
 * com.vmware.ee.statsfeeder.ExecutionContext, start the feeder, and stopping
 * once all performance information is collected.
 */
public class ExecutionContext
{
   /**
    * The helper objects below are created lazily, on first request, by their getters. None of
    * these getters is synchronized.
    */
   private VimConnection connection;
   private MOREFRetriever morefRetriever;
   private Configuration configuration;
   private EntityMetricIdsCache  entityMetricIdsCache;
   private Log logger = LogFactory.getLog(ExecutionContext.class);
   private QuerySpecCache querySpecCache;
   private CounterInfo counterInfo;
   private ThreadPoolManager threadPoolManager;
   private StatsFeeder feeder;
   private Executor executor;
   
   
   public VimConnection getConnection()
   {
      return connection;
   }

   /**
    * The first call retrieves all managed object references from the server. Later calls reuse
    * them.
    */
   public MOREFRetriever getMorefRetriever() {
      if ( morefRetriever == null ) {
         morefRetriever = new MOREFRetriever(this);
         morefRetriever.initAllMOREFs();
      }
      
      return morefRetriever;
   }
   
   public Configuration getConfiguration() {
      return  configuration;
   }

   /**
    * The first call also queries a provider summary for each managed object type, which needs the
    * MOREF map.
    */
   public EntityMetricIdsCache getEntityMetricIdsCache(){
      if ( entityMetricIdsCache ==  null ) {
         entityMetricIdsCache = new EntityMetricIdsCache(this);
         entityMetricIdsCache.initProviderSummary(getMorefRetriever().getMOREFsMap());
      }
      
      return entityMetricIdsCache;
   }

   /**
    * Building the specs on first call also pulls in the counter catalogue and the provider
    * summaries, so it can cost several server round trips.
    */
   public QuerySpecCache getQuerySpecCache() {
      if ( querySpecCache == null ) {
         querySpecCache = new QuerySpecCache(this);
         querySpecCache.initPerfQuerySpec(getMorefRetriever().getMOREFsMap(), this.getEntityConfiguration().entities());
      }
      return querySpecCache;
   }
   
   /**
    * The first call loads the whole counter catalogue. A failure surfaces as
    * VimConnectionException.
    */
   public CounterInfo getCounterInfo() {
      if ( counterInfo == null ) {
         counterInfo = new CounterInfo(this);
         counterInfo.initPerfCounters();
      }
         
      return counterInfo;
   }

   /**
    * Replaces the default thread pool executor for the application.
    * @param executor the executor to use
    */
   public void setExecutor(Executor executor) {
      this.executor = executor;
   }

   /**
    * Returns an instance to the executor for this execution context. By
    * default it returns a variable thread pool based executor. But any
    * caller can install a different executor during initialization which then
    * this implementation will provide.
    * @return Executor to execute the per inventory object stat retrieveProperties
    * calls.
    */
   public Executor getExecutor() {
      if ( executor == null ) {
         // Pool sizes and idle time (in seconds) come from configuration. The queue holds 10000
         // tasks. When it is full, CallerRunsPolicy runs the task on the submitting thread instead
         // of rejecting it.
         executor = new ThreadPoolExecutor(configuration.getMinThreads(),
                                           configuration.getMaxThreads(),
                                           configuration.getIdleThread(), TimeUnit.SECONDS,
                                           new ArrayBlockingQueue<Runnable>(10000),
                                           new ThreadPoolExecutor.CallerRunsPolicy());
      }
         
      return executor;
   }
   
   /**
    * A separate pool from getExecutor, built from the same three configuration values.
    */
   public ThreadPoolManager getThreadPoolManager() {
      if ( threadPoolManager == null )
         threadPoolManager = new ThreadPoolManager(configuration.getMinThreads(), configuration.getMaxThreads(), configuration.getIdleThread());
         
      return threadPoolManager;
   }
   
   public EntityConfiguration getEntityConfiguration() {
      return configuration.getEntityConfig();
   }
   
   private void initAll(String server, String user, String pass, Configuration configuration)
   {
      // Logging in and storing the configuration go together. Any failure becomes
      // VimConnectionException.
      try {
         this.connection = VimConnectionFactory.getConnection(server, user, pass);
         this.configuration = configuration;
      } catch(Exception e) {
         throw new VimConnectionException(e.getLocalizedMessage(), e);
      }
   }

   private void initAll(String server, String user, String pass, String confFile)
   {
      try {
         // A null file name is rejected before loading. A VimConnectionException from the nested
         // call is wrapped once more here.
         if (confFile == null) {
            throw new IllegalArgumentException(
                  "A valid configuration file must be specified");
         }
         this.configuration = ConfigurationLoader.load(confFile);
         initAll(server, user, pass,this.configuration);
      } catch(Exception e) {
         throw new VimConnectionException(e.getLocalizedMessage(), e);
      }
   }

   /**
    * 
    * @param server String containing the address of the server
    * @param user Username
    * @param pass Password
    * @param confFile configuration file name.
    * @return an instance of the fully initialized @see ExecutionContext
    */
   public static ExecutionContext init(String server, String user, String pass,
      String confFile)
   {
      // Most getters need configuration, which only the init methods set. Contexts should
      // therefore be created through init.
      ExecutionContext context = new ExecutionContext();
      context.initAll(server, user, pass, confFile);

      return context;
   }

   /**
    * 
    * @param server String containing the address of the server
    * @param user Username
    * @param pass Password
    * @param conf the conf @see com.vmware.ee.statsfeeder.config.Configuration with which the feeder
    * will initialize itself.
    * @return an instance of the fully initialized @see ExecutionContext
    */
   public static ExecutionContext init(String server, String user, String pass,
                                       Configuration conf)
   {
      ExecutionContext context = new ExecutionContext();
      context.initAll(server, user, pass, conf);

      return context;
   }
   
   /**
    * Must be set before QuerySpecCache adds or removes retrievers, because those methods call
    * getFeeder().
    */
   public void setFeeder(StatsFeeder feeder) {
      this.feeder = feeder;
   }
   
   public StatsFeeder getFeeder() {
      return feeder;
   }
}
