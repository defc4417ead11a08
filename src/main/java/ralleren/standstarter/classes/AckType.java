/*
 * Acknowledgement states as fixed int constants, numbered 0, 1 and 2.
 */
package ralleren.standstarter.classes;

public final class AckType {
    public static final int NEW  = 0;
    public static final int SACK = 1;
    public static final int DACK = 2;
}
