/*
 * Entry point for the feeder. It turns the command line into a positional argument array and may
 * configure log4j from an XML file. It builds the ExecutionContext, publishes an output-file
 * override as a system property, and then creates and starts the feeder. In feeder mode the main
 * thread waits on a lock until a shutdown hook wakes it. The exit code is 0 on success, 1 when the
 * feeder reports failure and 2 on any thrown error. The finally block tears down the context
 * before System.exit.
 */
package com.vmware.ee.statsfeeder;

import com.vmware.ee.common.ProductVersion;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.xml.DOMConfigurator;

/*
 * The main class for the stats feeder application.
 * Parses the command line params, creates the execution context
 * and runs the stats feeder.
 */
public final class Main {
   private final Log logger = LogFactory.getLog(Main.class);

   /**
    * Slots in the argument array; the output and log-config slots come after the four required
    * ones, so MIN_ARGS doubles as the output index.
    */
   private static int HOST_ARG = 0;
   private static int USER_ARG = 1;
   private static int PASSWORD_ARG = 2;
   private static int SPEC_ARG = 3;
   private static int MIN_ARGS = 4;
   private static int OUTPUT_ARG = 4;
   private static int LOG_ARG = 5;

   private static String entityNameFormatter = "[%s]%s";

   /**
    * If any argument starts with "-", the result is a 10-slot array filled by flag, e.g. "-host h
    * -user u" gives slot 0 "h", slot 1 "u" and null elsewhere. Unknown flags are skipped, and a
    * flag given last reads past the end and throws ArrayIndexOutOfBoundsException. Without flags
    * the arguments are returned as given, in the order host, user, password, spec, then optional
    * output and log config.
    */
   public static String[] parseArgs(String[] oldArgs)
         throws IllegalArgumentException {
      boolean bFoundOne = false;
      String[] newArgs = new String[10];

      for (int i = 0; i < oldArgs.length; i++) {

         if (oldArgs[i].startsWith("-")) {
            bFoundOne = true;
         }

         if (oldArgs[i].equalsIgnoreCase("-host"))
            newArgs[HOST_ARG] = oldArgs[++i];
         else if (oldArgs[i].equalsIgnoreCase("-user"))
            newArgs[USER_ARG] = oldArgs[++i];
         else if (oldArgs[i].equalsIgnoreCase("-password"))
            newArgs[PASSWORD_ARG] = oldArgs[++i];
         else if (oldArgs[i].equalsIgnoreCase("-spec"))
            newArgs[SPEC_ARG] = oldArgs[++i];
         else if (oldArgs[i].equalsIgnoreCase("-logConfig"))
            newArgs[LOG_ARG] = oldArgs[++i];
         else if (oldArgs[i].equalsIgnoreCase("-output"))
            newArgs[OUTPUT_ARG] = oldArgs[++i];
      }
      return bFoundOne ? newArgs : oldArgs;
   }

   public static void printUsage(String message) {
      System.out.println("Command line arguments are incorrect");
      System.out.println("\tMessage {" + message + "}");
      System.out.println("Usage:");
   }

   public static void main(String[] args) {
      System.out.println("StatsFeeder " + ProductVersion.getVersion());
      System.out.println("Copyright (c) 2011-2013 Example Corp");
      System.out.println("All rights reserved");
      Log logger = LogFactory.getLog(Main.class);
      ExecutionContext context = null; 
      int rc;
      try {
         String[] theArgs = null;
         try {
            theArgs = parseArgs(args);
         } catch (IllegalArgumentException iae) {
            // If this branch runs, theArgs stays null and the next access throws, which the outer
            // catch turns into rc 2.
            printUsage(iae.getMessage());
         }

         // Length checks cover positional arrays shorter than six entries.
         if (theArgs.length > LOG_ARG && theArgs[LOG_ARG] != null) {
            DOMConfigurator.configure(theArgs[LOG_ARG]);
         }
         
         // Create the context to use for execution
         context = ExecutionContext.init(theArgs[HOST_ARG], theArgs[USER_ARG],
               theArgs[PASSWORD_ARG], theArgs[SPEC_ARG]);

         // Set before the feeder is created, because CSVFileStatsReceiver reads output.override in
         // its constructor.
         if (theArgs.length > MIN_ARGS && theArgs[OUTPUT_ARG] != null) {
            System.out.println("Setting output file override");
            System.setProperty("output.override", theArgs[OUTPUT_ARG]);
         }

         StatsFeeder feeder = StatsFeederFactory.create(context);
         long startTime = System.currentTimeMillis();

         logger.info("Is Feeder: " + context.getConfiguration().isFeeder());

         // Shared by the shutdown hook, which notifies it, and the main thread, which waits on it.
         final Object lock = new Object();

         // Ctrl-C to exit
         if (context.getConfiguration().isFeeder()) {
            // Runs on JVM shutdown, e.g. Ctrl-C, and wakes the main thread blocked below.
            Runtime.getRuntime().addShutdownHook(new Thread() {
               public void run() {
                  synchronized (lock) {
                     lock.notify();
                  }
               }
            });
         }

         feeder.start();

         if (context.getConfiguration().isFeeder()) {
            synchronized (lock) {
               // Blocks until the shutdown hook calls notify.
               lock.wait();
            }
         }

         long endTime = System.currentTimeMillis();
         logger.debug("-------------------------------------------------------------");
         logger.debug(String.format("Total time: %d", (endTime - startTime)));
         
         if(!feeder.completedSuccessfully()) {
            System.out.println("StatsFeeder exited rc = "+1+", check log for details");
            rc = 1;
         } else {
            System.out.println("StatsFeeder exited rc = "+0);
            rc = 0;
         }
      } catch (Throwable t) {
         logger.error("Unexpected error in statsfeeder",t);
         System.out.println("StatsFeeder exited rc = "+2+", check log for details");
         rc = 2;
      } finally {
         // Teardown runs in this order: thread pool, views, then connection. An exception here is
         // logged and leaves rc unchanged.
         try {
            if (context != null) {
               // shutdown the thread pool
               context.getThreadPoolManager().shutdown();
               context.getMorefRetriever().destroyViews();
               context.getConnection().disconnect();
            }
         } catch (Exception e) {
            logger.error("Unexpected error closing statsfeeder", e);
         }
      }
      // Exits with the chosen code; in feeder mode the shutdown hook has already started the JVM
      // shutdown.
      System.exit(rc);
   }
}
