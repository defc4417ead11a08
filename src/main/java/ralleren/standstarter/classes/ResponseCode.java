/*
 * Integer result codes: 1 means success, and each failure kind has its own negative value from -1
 * to -6.
 */
package ralleren.standstarter.classes;

public class ResponseCode {

    public static final int SUCCESS = 1;
    public static final int FAILURE = -1;
    public static final int EXCEPTION = -2;
    public static final int MISSINGPARAMETERS = -3;
    public static final int NORECORDFOUND = -4;
    public static final int REGISTRATIONREQUIRED = -5;
    public static final int ACTIVATIONREQUIRED = -6;
}
