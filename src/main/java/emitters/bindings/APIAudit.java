package emitters.bindings;

public enum APIAudit {
   NOTSET,    // This is the default.
   INTERNAL,
   DEPRECATED;

   // initialize the APIAudit Enum based on the system property
   public static APIAudit initAPIAuditing() {
      String buildOption = System.getProperty("APIAUDIT", null);
      // An unset property means no auditing.
      if (buildOption == null) {
          return NOTSET;
      } else if (buildOption.equals("internal")) {
          return INTERNAL;
      } else if (buildOption.equals("deprecated")) {
          return DEPRECATED;
      } else {
          // Matching is exact and case-sensitive, so "Internal" or an empty value fails here.
          throw new IllegalArgumentException("Unsupported API auditing type: " + buildOption);
      }
   }
}
