package com.vmware.ee.statsfeeder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a default implementation of a StatsListReceiver component that will
 * be called by the statsFeeder as the process polls and iterates over the metric info
 * The user of the APIs can implement his or her own implementation by writing their own class.
 * To use it, these components can be activated by plugging them in using the elements in
 * the configuration file.
 *
 */
 public class DefaultStatsReceiver implements StatsListReceiver,StatsExecutionContextAware
{

   private Log logger = LogFactory.getLog(DefaultStatsReceiver.class);
   /**
    * One output line: entity-instance#counter#start#end#numSamples-N#comma-separated values.
    */
   private static String fileEntry = "%s#%s#%s#%s#numSamples-%d#%s";
   private String name = "console";
   private ExecutionContext context;
   private String timezone = "UTC";

   public DefaultStatsReceiver(){}

   public DefaultStatsReceiver(Properties props)
   {
      // Changes only how timestamps are printed. Incoming timestamps are always parsed as UTC.
      this.timezone = props.getProperty("timezone","UTC");

      logger.info("Setting output TimeZone to ["+timezone+"]");
   }

   public DefaultStatsReceiver(String name, Properties props)
   {
      this(props);
      this.name = name;
   }

   /**
     * This method will be called when defined as part of the plug.in or plugins
     * definition in the configuration
     * @param name String the name of the component

     * @see com.vmware.ee.statsfeeder.StatsListReceiver#setName(String name)
     */

   @Override
   public void setName(String name) {
      this.name = name;
   }

   @Override
   public String getName() {
      return name;
   }

   /**
     * This method is the default implementation of the StatsListReceiver implementation.
     *  It prints to stdout metrics received from the data source
     *  in a simple delimited format.
     *
     * @param entityName String that identifies the name of the entity as described
     * in the entity configuration section of the configuration file
     *
     * @param bin PerfMetricSet metric block that contains metrics for all
     * instances. It is a collection of PerfMetric(s). Each time stamp will have a value
     * for each instance.
     *
     * @see com.vmware.ee.statsfeeder.PerfMetricSet
     */

   @Override
   public void receiveStats(String entityName, PerfMetricSet bin){
      if (bin != null) {
         // Built per call because SimpleDateFormat is not thread-safe. It parses the incoming UTC
         // timestamps.
         SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
         SDF.setTimeZone(TimeZone.getTimeZone("UTC"));

         // For UTC the output keeps a literal 'Z' suffix. Any other zone is printed with its short
         // zone name via the z pattern.
         SimpleDateFormat ODF  = new SimpleDateFormat(timezone.equalsIgnoreCase("UTC")?"yyyy-MM-dd'T'HH:mm:ss'Z'":"yyyy-MM-dd'T'HH:mm:ssz");
         ODF.setTimeZone(TimeZone.getTimeZone(timezone));

         
         StringBuffer values = new StringBuffer();
         
         // The instance ID is appended after a dash. An empty instance ID leaves a trailing dash,
         // e.g. "vm1-".
         String entityNameStr = entityName+"-"+bin.getInstanceId();
         String startDate     = null;
         String endDate       = null;
         String fileEntryStr;
         
         try {
            // lets process the metric values
            for (Iterator<PerfMetricSet.PerfMetric> metrics=bin.getMetrics(); metrics.hasNext();) {
               // The first sample fixes the start and the last fixes the end. Values are joined
               // with commas in sample order. With no samples, both dates print as empty strings
               // and the count is 0.
               PerfMetricSet.PerfMetric sample = metrics.next();
               if ( startDate == null )
                 startDate = sample.getTimestamp();

               endDate = sample.getTimestamp();
               if (values.length()>0 )
                 values.append(",");
                values.append(sample.getValue());
            }

            // lets calculate then the timestamp for this metrics values
            Date ds = startDate!=null?fixDate(SDF.parse(startDate),bin.getInterval()):null;
            Date de = endDate!=null?fixDate(SDF.parse(endDate),  bin.getInterval()):null;
            
            // Start and end are rounded down to the sampling interval by fixDate before they are
            // printed.
            fileEntryStr = String.format(fileEntry,
               entityNameStr,
               bin.getCounterName(),
               startDate!=null?ODF.format(ds):"",
               endDate!=null?ODF.format(de):"",
               bin.size(),
               values);
            
            // lets printout the entry to the stream
            System.out.println(fileEntryStr);
         }catch(Throwable t){
            // Errors are logged and swallowed, so one bad metric set does not stop delivery of the
            // rest.
            logger.error("Error processing entity stats ", t);
         }
         
      }   
   }

   @Override
   public void setExecutionContext(ExecutionContext context) {
      this.context = context;
   }
   
   /**
    * Rounds down to a multiple of interval seconds. For example, interval 20 means 20000 ms, so
    * 12:00:07 becomes 12:00:00.
    */
   private Date fixDate(Date initial, int interval)
   {
      long ts = initial.getTime();
      ts = ts / (interval * 1000) * (interval * 1000);
      return new Date(ts);
   }
}
