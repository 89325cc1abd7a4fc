// Stand-in for the Aladdin / Sentinel HASP run-time library (package Aladdin), which no registry serves.
// Holds only status codes; no hardware key is ever present here (see LicenseManager3.isHaspInstalled).
package Aladdin;

public class HaspStatus {
  public static final int HASP_STATUS_OK = 0;
  public static final int HASP_ACCESS_DENIED = 5;
  public static final int HASP_FEATURE_EXPIRED = 7;
  public static final int HASP_NO_DRIVER = 14;
  public static final int HASP_KEY_NOT_FOUND = 18;
  public static final int HASP_FEATURE_NOT_FOUND = 31;
  public static final int HASP_NO_API_DYLIB = 400;
}
