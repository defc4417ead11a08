package ralleren.standstarter.models;

/**
 * One line of the fixed pool that StandStarter fills at start; each line carries one call
 * session.
 */
public class SipLine extends SipSession {

    private final int lineIndex;

    public SipLine(int lineIndex) {
        this.lineIndex = lineIndex;
    }

    public String getLineName() {
        return "Line " + (lineIndex + 1);
    }
}
