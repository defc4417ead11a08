/*
 * Three call kinds as ints 1 to 3; the fields are not final.
 */
package ralleren.standstarter.classes;

public class CallType {

    public static int D2C_CALL = 2;
    public static int PTT_CALL = 1;
    public static int INCOMMING_CALL = 3;

}
