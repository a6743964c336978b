/*
 * Reports the build version by loading the statsfeeder Version class through reflection, creating
 * it with its no-argument constructor and calling getVersion; any exception on the way returns
 * "[Development Build]".
 */
package com.vmware.ee.common;

import java.lang.reflect.Method;

public class ProductVersion {
   public static String getVersion() {
      try {
         Class<?> versionClass = Class.forName("com.vmware.ee.statsfeeder.Version");
         Object version = versionClass.newInstance();
         Method m = version.getClass().getMethod("getVersion");
         return (String) m.invoke(version);
      }
      catch (Exception e) {
         return "[Development Build]";
      }
   }
}
