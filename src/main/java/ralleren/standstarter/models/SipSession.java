package ralleren.standstarter.models;

/**
 * The state of one SIP call session. A session id of -1 means no call; reset() makes the session
 * idle again.
 */
public class SipSession {

    private long sessionId = -1;
    private boolean sessionState;
    private boolean recvCallState;
    private boolean holdState;
    private boolean videoState;
    private boolean earlyMedia;
    private boolean referCall;
    private long originCallSessionId = -1;
    private String descriptionString = "";

    public void reset() {
        sessionId = -1;
        sessionState = false;
        recvCallState = false;
        holdState = false;
        videoState = false;
        earlyMedia = false;
        referCall = false;
        originCallSessionId = -1;
        descriptionString = "";
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    /** True while a call is placed or connected on this session. */
    public boolean getSessionState() {
        return sessionState;
    }

    public void setSessionState(boolean sessionState) {
        this.sessionState = sessionState;
    }

    /** True while an incoming call rings on this session. */
    public boolean getRecvCallState() {
        return recvCallState;
    }

    public void setRecvCallState(boolean recvCallState) {
        this.recvCallState = recvCallState;
    }

    public void setHoldState(boolean holdState) {
        this.holdState = holdState;
    }

    public void setVideoState(boolean videoState) {
        this.videoState = videoState;
    }

    public boolean hasEarlyMeida() {
        return earlyMedia;
    }

    public void setEarlyMeida(boolean earlyMedia) {
        this.earlyMedia = earlyMedia;
    }

    /** A refer call was accepted from the call on originCallSessionId, which is held meanwhile. */
    public boolean isReferCall() {
        return referCall;
    }

    public long getOriginCallSessionId() {
        return originCallSessionId;
    }

    public void setReferCall(boolean referCall, long originCallSessionId) {
        this.referCall = referCall;
        this.originCallSessionId = originCallSessionId;
    }

    public void setDescriptionString(String descriptionString) {
        this.descriptionString = descriptionString;
    }
}
