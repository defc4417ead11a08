/*
 * Four mutable static string codes for trip request states, each equal to its own field name.
 */
package ralleren.standstarter.classes;

public class TripRequestStatus {
    public static String ACCEPTED = "ACCEPTED";
    public static String ATLOCATION = "ATLOCATION";
    public static String IRTPU = "IRTPU";
    public static String PICKEDUP = "PICKEDUP";
}
