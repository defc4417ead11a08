/*
 * Two mutable static string codes for transfer states.
 */
package ralleren.standstarter.classes;

public class TransferStatus {
    public static String TransferRequested = "TR";
    public static String Transferred = "T";
}
