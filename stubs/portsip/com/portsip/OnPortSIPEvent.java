/*
 * Stand-in for the PortSIP VoIP SDK, which no registry serves: the events that the SDK sends to
 * the application that owns the SIP stack.
 */
package com.portsip;

/**
 * Callbacks a SIP stack invokes on the app for registration, calls, transfers, presence, messages
 * and media; in the PortSipSdk stub, only onRegisterSuccess, onRegisterFailure, onInviteTrying,
 * onInviteRinging, onInviteConnected and onInviteClosed are ever called, each posted to the main
 * looper, so handlers for the other events never run there.
 */
public interface OnPortSIPEvent {
    void onRegisterSuccess(String reason, int statusCode, String sipMessage);
    void onRegisterFailure(String reason, int statusCode, String sipMessage);
    void onInviteIncoming(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecNames, String videoCodecNames, boolean existsAudio, boolean existsVideo, String sipMessage);
    void onInviteTrying(long sessionId);
    void onInviteSessionProgress(long sessionId, String audioCodecNames, String videoCodecNames, boolean existsEarlyMedia, boolean existsAudio, boolean existsVideo, String sipMessage);
    void onInviteRinging(long sessionId, String statusText, int statusCode, String sipMessage);
    void onInviteAnswered(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecNames, String videoCodecNames, boolean existsAudio, boolean existsVideo, String sipMessage);
    void onInviteFailure(long sessionId, String reason, int code, String sipMessage);
    void onInviteUpdated(long sessionId, String audioCodecNames, String videoCodecNames, boolean existsAudio, boolean existsVideo, String sipMessage);
    void onInviteConnected(long sessionId);
    void onInviteBeginingForward(String forwardTo);
    void onInviteClosed(long sessionId);
    void onDialogStateUpdated(String BLFMonitoredUri, String BLFDialogState, String BLFDialogId, String BLFDialogDirection);
    void onReceivedRefer(long sessionId, long referId, String to, String from, String referSipMessage);
    void onReferAccepted(long sessionId);
    void onReferRejected(long sessionId, String reason, int code);
    void onRemoteHold(long sessionId);
    void onRemoteUnHold(long sessionId, String audioCodecNames, String videoCodecNames, boolean existsAudio, boolean existsVideo);
    void onTransferTrying(long sessionId);
    void onTransferRinging(long sessionId);
    void onACTVTransferSuccess(long sessionId);
    void onACTVTransferFailure(long sessionId, String reason, int code);
    void onReceivedSignaling(long sessionId, String signaling);
    void onSendingSignaling(long sessionId, String signaling);
    void onWaitingVoiceMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount);
    void onWaitingFaxMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount);
    void onRecvDtmfTone(long sessionId, int tone);
    void onRecvOptions(String optionsMessage);
    void onRecvInfo(String infoMessage);
    void onPresenceRecvSubscribe(long subscribeId, String fromDisplayName, String from, String subject);
    void onPresenceOnline(String fromDisplayName, String from, String stateText);
    void onPresenceOffline(String fromDisplayName, String from);
    void onRecvMessage(long sessionId, String mimeType, String subMimeType, byte[] messageData, int messageDataLength);
    void onSendMessageSuccess(long sessionId, long messageId);
    void onSendMessageFailure(long sessionId, long messageId, String reason, int code);
    void onSendOutOfDialogMessageSuccess(long messageId, String fromDisplayName, String from, String toDisplayName, String to);
    void onSendOutOfDialogMessageFailure(long messageId, String fromDisplayName, String from, String toDisplayName, String to, String reason, int code);
    void onSubscriptionFailure(long subscribeId, int statusCode);
    void onSubscriptionTerminated(long subscribeId);
    void onRecvOutOfDialogMessage(String fromDisplayName, String from, String toDisplayName, String to, String mimeType, String subMimeType, byte[] messageData, int messageDataLength, String sipMessage);
    void onRecvNotifyOfSubscription(long subscribeId, String subscriptionState, byte[] notifyMessage, int messageLength);
    void onPlayAudioFileFinished(long sessionId, String fileName);
    void onPlayVideoFileFinished(long sessionId);
    void onReceivedRTPPacket(long session, boolean isAudio, byte[] RTPPacket, int RTPPacketLength);
    void onSendingRTPPacket(long session, boolean isAudio, byte[] RTPPacket, int RTPPacketLength);
    void onAudioRawCallback(long sessionId, int callbackType, byte[] data, int dataLength, int samplingFreqHz);
    void onVideoRawCallback(long sessionId, int callbackType, int width, int height, byte[] data, int dataLength);
}
