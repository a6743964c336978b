/*
 * Static argument checks that report a failed check by throwing IllegalArgumentException, with
 * either a fixed generic message or the caller's message.
 */
package com.vmware.ee.statsfeeder.kairosdb;

public class ArgumentValidator {

   public static void checkNotNull(Object arg) {
      if (arg == null) {
         throw new IllegalArgumentException("Parameter cannot be null");
      }
   }

   public static void checkArgument(boolean condition, String msg) {
      if (condition) {
         throw new IllegalArgumentException(msg);
      }
   }

   public static void checkArgument(boolean condition) {
      checkArgument(condition, "Illegal argument value");
   }

   /**
    * Rejects both null and zero-length strings; a string holding only spaces passes.
    */
   public static void checkNotNullOrEmpty(String value, String msg) {
      if (value == null || value.length() == 0) {
         throw new IllegalArgumentException(msg);
      }
   }
}
