/*
 * Supplies the fixed project version and build number, formatted as "[4.1 (Build ...)]", which
 * ProductVersion reads through reflection.
 */
package com.vmware.ee.statsfeeder;

public class Version {

   final String PROJECT_VERSION = "4.1";
   final String BUILD_NUMBER = "jenkins-Statsfeeder-697";
   
   
   public String getVersion() {
      return String.format("[%s (Build %s)]", PROJECT_VERSION, BUILD_NUMBER);
   }
}
