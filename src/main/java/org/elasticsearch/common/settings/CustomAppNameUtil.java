/*
 * Returns the app.name system property as the application name, or the default when it is unset.
 */
package org.elasticsearch.common.settings;

public class CustomAppNameUtil {

  public static String getCustomAppName() {
      String appName = "nfdb";
      String customAppName = System.getProperty("app.name");

      // Whitespace-only values also keep the default; a non-blank value is returned untrimmed.
      if ((customAppName != null) && !customAppName.trim().equals("")) {
          appName = customAppName;
      }
      return(appName);
  }

}
