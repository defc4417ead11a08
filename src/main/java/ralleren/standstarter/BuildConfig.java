package ralleren.standstarter;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ralleren.standstarter.lax";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ats";
  public static final int VERSION_CODE = 47;
  public static final String VERSION_NAME = "1.48";
  public static final boolean DEBUG = false;
    public static final String SDHS_PORT = "2017";
    public static final String SDHS_URL = "dispatch-stand.example";
    public static final String SERVER_URL = "dispatch-api.example";
}
