/*
 * Message priority levels as int constants, rising from Lowest at 0 to Highest at 4.
 */
package ralleren.standstarter.classes;

public class MsgPriority {
    public static final int Lowest = 0;
    public static final int BelowNormal = 1;
    public static final int Normal = 2;
    public static final int AboveNormal = 3;
    public static final int Highest = 4;
}
