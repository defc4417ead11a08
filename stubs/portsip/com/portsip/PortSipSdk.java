/*
 * Stand-in for the PortSIP VoIP SDK, which no registry serves. It stands for a SIP stack with its
 * PBX and the phone's audio: no packet leaves the device and no sound is played. It keeps the
 * state that the app's calls set and answers through the OnPortSIPEvent it was given, on the main
 * thread as the SDK does: a registration succeeds once an account is set and fails without one;
 * a call it places is trying, then ringing, then answered by the far end; a call it answers or
 * hangs up is connected or closed. Its licence always reads as expired.
 */
package com.portsip;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PortSipSdk {

    static final int ECoreLicenseExpired = -60086;
    static final int ECoreNotInitialized = -60001;
    static final int ECoreError = -60002;

    /** How long the far end rings before it answers a call placed here. */
    static final long RING_MILLIS = 500, ANSWER_MILLIS = 2000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnPortSIPEvent events;
    private boolean initialized, registered;
    private String user, sipServer;
    private final List<Integer> audioCodecs = new ArrayList<>();
    private PortSipEnumDefine.AudioDevice audioDevice = PortSipEnumDefine.AudioDevice.EARPIECE;
    private long nextSessionId = 1;
    /** The calls this stack carries, by session id: true once connected. */
    private final Map<Long, Boolean> calls = new HashMap<>();

    public synchronized void setOnPortSIPEvent(OnPortSIPEvent events) {
        this.events = events;
    }

    public void CreateCallManager(Context context) {
    }

    public synchronized int initialize(int transport, String localIP, int localSIPPort, int logLevel, String logFilePath,
                                       int maxCallLines, String sipAgent, int audioDeviceLayer, int videoDeviceLayer,
                                       String tlsCertificatesRootPath, String tlsCipherList, boolean verifyTLSCertificate,
                                       String dnsServers) {
        initialized = true;
        return 0;
    }

    public int setLicenseKey(String key) {
        return ECoreLicenseExpired;
    }

    public synchronized int setUser(String userName, String displayName, String authName, String password,
                                    String userDomain, String sipServer, int sipServerPort, String stunServer,
                                    int stunServerPort, String outboundServer, int outboundServerPort) {
        if (!initialized) return ECoreNotInitialized;
        if (userName == null || userName.isEmpty() || sipServer == null || sipServer.isEmpty()) return ECoreError;
        this.user = userName;
        this.sipServer = sipServer;
        return 0;
    }

    public synchronized int registerServer(int expires, int retryTimes) {
        if (!initialized) return ECoreNotInitialized;
        final boolean ok = user != null;
        registered = ok;
        main.post(() -> {
            if (ok) events.onRegisterSuccess("OK", 200, "");
            else events.onRegisterFailure("Unauthorized", 401, "");
        });
        return 0;
    }

    public synchronized int unRegisterServer() {
        registered = false;
        return 0;
    }

    public synchronized void clearAudioCodec() {
        audioCodecs.clear();
    }

    public synchronized int addAudioCodec(int codec) {
        audioCodecs.add(codec);
        return 0;
    }

    public synchronized boolean isAudioCodecEmpty() {
        return audioCodecs.isEmpty();
    }

    public synchronized int setAudioDevice(PortSipEnumDefine.AudioDevice device) {
        audioDevice = device;
        return 0;
    }

    /** Places a call and returns its session id, or a negative error while not registered. */
    public synchronized long call(String callee, boolean sendSdp, boolean videoCall) {
        if (!registered || callee == null || callee.isEmpty()) return ECoreError;
        return dial();
    }

    private long dial() {
        final long sessionId = nextSessionId++;
        calls.put(sessionId, false);
        main.post(() -> events.onInviteTrying(sessionId));
        main.postDelayed(() -> {
            if (isCalling(sessionId)) events.onInviteRinging(sessionId, "Ringing", 180, "");
        }, RING_MILLIS);
        main.postDelayed(() -> {
            if (isCalling(sessionId)) {
                synchronized (this) { calls.put(sessionId, true); }
                events.onInviteConnected(sessionId);
            }
        }, ANSWER_MILLIS);
        return sessionId;
    }

    private synchronized boolean isCalling(long sessionId) {
        return Boolean.FALSE.equals(calls.get(sessionId));
    }

    /** Answers a call that the PBX offered through onInviteIncoming. */
    public synchronized int answerCall(final long sessionId, boolean videoCall) {
        if (sessionId <= 0 || Boolean.TRUE.equals(calls.get(sessionId))) return ECoreError;
        calls.put(sessionId, true);
        main.post(() -> events.onInviteConnected(sessionId));
        return 0;
    }

    public synchronized int rejectCall(long sessionId, int code) {
        calls.remove(sessionId);
        return 0;
    }

    public synchronized int hangUp(final long sessionId) {
        if (calls.remove(sessionId) == null) return ECoreError;
        main.post(() -> events.onInviteClosed(sessionId));
        return 0;
    }

    public synchronized int hold(long sessionId) {
        return calls.containsKey(sessionId) ? 0 : ECoreError;
    }

    public synchronized int unHold(long sessionId) {
        return calls.containsKey(sessionId) ? 0 : ECoreError;
    }

    /** Accepts a transfer: the new call to the refer target is placed like any other. */
    public synchronized long acceptRefer(long referId, String referSignaling) {
        return registered ? dial() : ECoreError;
    }

    public synchronized int rejectRefer(long referId) {
        return 0;
    }
}
