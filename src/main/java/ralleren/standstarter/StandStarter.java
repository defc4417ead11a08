/*
 * Acts as the process-wide Application that owns the SIP stack, a fixed table of call lines and
 * the bindings to two background services. onCreate builds the SDK, a network listener that drops
 * or renews SIP registration as connectivity changes, binds PortSipService and fills the line
 * table; startService separately starts and binds StandStarterService, whose connection kicks off
 * a heartbeat. The SDK reports every call event back into the callbacks below, which look up a
 * line by session id, update its state and description, and hand results on to Common.portSip,
 * sipCallbacks and the ScreenAV activity. The static line array, the current line and the login
 * and online flags are the state these paths share, so onCreate must finish before any call event
 * or line lookup.
 */
package ralleren.standstarter;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.portsip.OnPortSIPEvent;
import com.portsip.PortSipSdk;

import ralleren.standstarter.activities.MainActivity;
import ralleren.standstarter.classes.CallType;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.classes.Network;
import ralleren.standstarter.classes.SettingConfig;
import ralleren.standstarter.interfaces.SipCallbacks;
import ralleren.standstarter.models.SipLine;
import ralleren.standstarter.models.SipLoginInfo;
import ralleren.standstarter.models.SipSession;
import ralleren.standstarter.services.PortSipService;
import ralleren.standstarter.services.StandStarterService;
import ralleren.standstarter.voip.ScreenAV;

public class StandStarter extends Application implements OnPortSIPEvent {

    /**
     * Assigned from outside this class; onInviteConnected and onInviteClosed call it without a
     * null check, so it must be set before any call connects or closes.
     */
    public SipCallbacks sipCallbacks ;

    /**
     * Set to the application context in onCreate and returned by getContext; startService,
     * stopService and the call toasts all depend on it, so none of them may run before onCreate.
     */
    private static Context context ;

    private PortSipSdk sdk;


    /**
     * Null until startService runs; stopService relies on a non-null value as the sign that the
     * service was both started and bound.
     */
    static Intent AvlServiceIntent ;

    /**
     * Connection for StandStarterService: on connect it publishes the service instance through
     * Common and starts the heartbeat, and on disconnect it clears that reference so others can
     * tell the service is gone.
     */
    private ServiceConnection avlserviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            StandStarterService.LocalBinder binder = (StandStarterService.LocalBinder) service;
            Common.mStandStarterService = binder.getServerInstance();
            // startHeartBeat dereferences Common.mStandStarterService, so the heartbeat starts
            // only when the binder actually returned an instance.
            if (Common.mStandStarterService != null) {
                startHeartBeat();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Common.mStandStarterService = null;
        }
    };

    public static Context getContext() {return context;}

    /**
     * Starting the service as well as binding it keeps it alive after an unbind; BIND_AUTO_CREATE
     * creates it if the start has not taken effect yet.
     */
    public void startService() {

        //Instance of this project Context
        AvlServiceIntent = new Intent(context, StandStarterService.class);
        context.startService(AvlServiceIntent);
        context.bindService(AvlServiceIntent, avlserviceConnection, BIND_AUTO_CREATE);
    }

    public void stopService(){
        if (AvlServiceIntent != null){
            // A service that is both started and bound is destroyed only once it is unbound and
            // stopped, so both calls are needed to end it.
            context.unbindService(avlserviceConnection);
            context.stopService(AvlServiceIntent);
        }
    }

    // Sends the heartbeat message to the service's messenger
    private void startHeartBeat() {
        // Any failure, such as a missing messenger or a remote error, is printed and swallowed so
        // it cannot escape the service-connected callback.
        try {
            Message msg = Message.obtain();
            msg.what = StandStarterService.START_HEARTBEAT;
            Common.mStandStarterService.getmAVLMessenger().send(msg);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    static SipLine findIdleLine()
    {
        for (int i = 0; i < MAX_LINES; ++i)
        {
            if (! _CallSessions[i].getSessionState()
            && ! _CallSessions[i].getRecvCallState()
            )
                return _CallSessions[i];
        }

        return null;
    }
    /**
     * Schedules MainActivity one second (1000 ms) ahead through AlarmManager and then kills the
     * process; the alarm is held by the system, so it still fires after System.exit and brings the
     * app back up.
     */
    public static void restartAPP(Context context) {
        // Simply Restarts After 1 Second
        Intent mStartActivity = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent mPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, mStartActivity, 0);
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
        System.exit(0);
    }
    public Activity getCurrentActivity() {
        return currentActivity;
    }
    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }


    /**
     * Indexes outside 0 to MAX_LINES-1 yield null instead of an exception, so callers must check
     * the result.
     */
    public SipLine findSessionByIndex(int lineIndex)
    {
        if (lineIndex >= 0 && lineIndex < MAX_LINES)
            return _CallSessions[lineIndex];

        return null;
    }

    /**
     * Hands out the live shared array itself, so any change a caller makes to it changes the lines
     * seen by every method here.
     */
    public SipLine[] getLines()
    {
        return _CallSessions;
    }

    @Override
    public void onCreate()
    {
        // Stored first, before anything else in onCreate, so getContext and code created below can
        // use it.
        context = getApplicationContext();
        super.onCreate();
        MultiDex.install(this);
        sdk           = new PortSipSdk();

        portSipServiceIntent = new Intent(this, PortSipService.class);
        connection = new MyServiceConnection();



        // Each network change runs on a new thread. While registered, a change is treated as a
        // registration failure with code 404 and the SDK unregisters, which clears _SIPOnline; on
        // a later change, if the user is logged in and Wi-Fi or mobile data is up, it reloads the
        // saved login and registers again. Switching networks therefore first drops registration
        // and then renews it on the next event.
        netmanager = new Network(this, new Network.NetWorkChangeListner() {
            @Override
            public void handleNetworkChangeEvent(final boolean wifiConnected, final boolean mobileConnected) {


                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (isSipOnline()) {
                            onRegisterFailure("", 404, "");
                            sdk.unRegisterServer();

                        } else {
                            if (_SIPLogined && (wifiConnected || mobileConnected)) {
                                SipLoginInfo info = SettingConfig.getUserInfo(StandStarter.this);

                                // Every field except the last two comes from the saved login info;
                                // those two are fixed at an empty string and 5060.
                                sdk.setUser(info.getUserName(), info.getUserDisplayName(),
                                        info.getAuthName(), info.getUserPassword(),
                                        info.getUserdomain(), info.getSipServer(),
                                        info.getSipPort(), info.getStunServer(),
                                        info.getStunPort(), "",
                                        5060);


                                sdk.registerServer(90, 3);
                            }
                        }

                    }
                }).start();
            }
        });

        // The listener is attached before any register call can be made, so registration results
        // reach onRegisterSuccess and onRegisterFailure.
        sdk.setOnPortSIPEvent(this);
        // Binding is asynchronous; portSrv stays null until MyServiceConnection is called back.
        bindService(portSipServiceIntent, connection, BIND_AUTO_CREATE);


        // The lines are created last; until this loop runs the array holds nulls, and every lookup
        // below would throw.
        for (int i = 0; i < MAX_LINES; ++i)
        {
            _CallSessions[i] = new SipLine(i);
        }

    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        // The connection is dropped after unbinding so it cannot be reused.
        unbindService(connection);
        connection = null;
    }

    Network netmanager;

    private Intent portSipServiceIntent = null;
    PortSipService portSrv = null;
    MyServiceConnection connection = null;

    /**
     * Keeps portSrv in step with the binding: set from the binder on connect and cleared on
     * disconnect.
     */
    class MyServiceConnection implements ServiceConnection
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            PortSipService.MyBinder binder = (PortSipService.MyBinder)service;
            portSrv = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            portSrv = null;
        }
    }



    public void setCurrentLine(SipLine callSession)
    {
        if (callSession == null)
            _CurrentlyLine = _CallSessions[0];
        else
            _CurrentlyLine = callSession;
    }

    public SipSession getCurrentSession()
    {
        return _CurrentlyLine;
    }

    public String getLocalIP(boolean bIpv6)
    {
        return netmanager.getLocalIP(bIpv6);
    }

    public PortSipSdk getPortSIPSDK()
    {
        return sdk;
    }

    public boolean isSipOnline()
    {
        return _SIPOnline;
    }

    /**
     * Logging out also clears the online flag, but logging in does not set it; only
     * onRegisterSuccess marks the app online.
     */
    public void setLoginState(boolean isLoggedIn)
    {
        _SIPLogined = isLoggedIn;
        if ( ! isLoggedIn)
            _SIPOnline = false;
    }

    /**
     * Linear scan that returns the first line whose session id matches, or null when none does.
     */
    public SipLine findLineBySessionId(long sessionId)
    {
        for (int i=0; i < MAX_LINES; ++i)
        {
            if (_CallSessions[i].getSessionId() == sessionId)
                return _CallSessions[i];
        }

        return null;
    }

    /**
     * Answers only when the line has a session id other than -1, otherwise it reports -1 without
     * calling the SDK. A result of 0 marks the line active, stops it ringing, makes it current and
     * records whether video was accepted; any other result resets the line, and that result is
     * returned to the caller.
     */
    public int answerSessionCall(SipLine callSession, boolean bIsVideo)
    {
        int nRet = -1;
        if (callSession.getSessionId() != -1)
        {
            nRet = sdk.answerCall(callSession.getSessionId(), bIsVideo);
        }

        if (nRet == 0)
        {
            callSession.setSessionState(true);
            callSession.setRecvCallState(false);
            setCurrentLine(callSession);

            if (bIsVideo)
                callSession.setVideoState(true);
            else
                callSession.setVideoState(false);
        }
        else
        {
            callSession.reset();
        }

        return nRet;
    }

    /**
     * Unlike the failure path below, this one needs Common.portSip to be set already.
     */
    @Override // Connection
    public void onRegisterSuccess(String reason, int statusCode, String sipMessage)
    {
        _SIPOnline = true;
        Common.portSip.onRegisterSuccess(reason,statusCode);
    }
    @Override // Connection
    public void onRegisterFailure(String reason, int statusCode, String sipMessage)
    {
        _SIPOnline = false;
        if(Common.portSip!=null)
        {
            Common.portSip.onRegisterFailure(reason,statusCode);
        }
    }
    /**
     * Set to 1 by onInviteConnected and to 0 by onInviteClosed, whether or not the session maps to
     * a known line.
     */
    public int callConnected=0;
    /**
     * Set to true by onInviteFailure and not cleared anywhere in this class.
     */
    public boolean isCallFailed = false;
    /**
     * Overwritten with the line chosen for each incoming invite, or null when no line was idle.
     */
    public SipLine incomingSession = null;
    @Override // Call
    public void onInviteIncoming(long sessionId,
                                 String callerDisplayName,
                                 String caller,
                                 String calleeDisplayName,
                                 String callee,
                                 String audioCodecNames,
                                 String videoCodecNames,
                                 boolean existsAudio,
                                 boolean existsVideo,
                                 String sipMessage)
    {
        // The caller URI must contain a colon before any '@'. For example, "sip:101@host" splits
        // to "sip:101" and then to "101". That extension becomes "Dispatcher" when it matches the
        // configured dispatcher extension; otherwise a display name longer than three characters
        // replaces it, so "Bob" still leaves "101".
        SipLine session = findIdleLine();
        String callerId = caller.split("@")[0];
        String callerName = callerId.split(":")[1];
        if(callerName.equalsIgnoreCase(Common.generalSettings.getSDAsteriskDispatcherExt())){
            callerName="Dispatcher";
        }else if(callerDisplayName.length()>3){
            callerName=callerDisplayName;
        }

        boolean isDispatcher = false;
        // Also true when the caller's own display name is "Dispatcher" in any letter case, not
        // only when the extension matches.
        if(callerName.equalsIgnoreCase("Dispatcher")){
            isDispatcher = true;
        }
incomingSession = session;

        if (session == null)
        {

            // SIP status 486 means Busy Here; it is sent when all eight lines are occupied.
            sdk.rejectCall(sessionId, 486);
            return;
        }

        session.setSessionId(sessionId);

        // Marking the line as receiving keeps findIdleLine from handing it to another call while
        // it rings.
        session.setRecvCallState(true);
        if (existsVideo) {
            session.setVideoState(true);
        }else{
            session.setVideoState(false);
        }

        session.setDescriptionString("Call incoming: " + callerDisplayName + "<" + caller + ">");
        setCurrentLine(session);

        // Opens the incoming-call screen with the resolved name and dispatcher flag.
        Common.portSip.startAV(CallType.INCOMMING_CALL ,callerName,isDispatcher);
    }

    @Override // Call
    public void onInviteTrying(long sessionId)
    {
        SipLine session = findLineBySessionId(sessionId);
        if (session == null)
        {
            return;
        }

        session.setDescriptionString("Call is trying...");
    }

    @Override // Call
    public void onInviteSessionProgress(long sessionId,
                                        String audioCodecNames,
                                        String videoCodecNames,
                                        boolean existsEarlyMedia,
                                        boolean existsAudio,
                                        boolean existsVideo,
                                        String sipMessage)
    {
        SipLine session = findLineBySessionId(sessionId);
        if (session == null)
        {
            return;
        }

        // Progress on a call marks its line active, so findIdleLine will skip it.
        session.setSessionState(true);
        session.setDescriptionString("Call session progress.");
        session.setEarlyMeida(existsEarlyMedia);
    }

    @Override // Call
    public void onInviteRinging(long sessionId,
                                String statusText,
                                int statusCode,
                                String sipMessage)
    {
        SipLine session = findLineBySessionId(sessionId);
        if (session == null)
        {
            return;
        }

        session.hasEarlyMeida();
        session.setDescriptionString("Ringing...");
    }

    @Override // Call
    public void onInviteAnswered(long sessionId,
                                 String callerDisplayName,
                                 String caller,
                                 String calleeDisplayName,
                                 String callee,
                                 String audioCodecNames,
                                 String videoCodecNames,
                                 boolean existsAudio,
                                 boolean existsVideo,
                                 String sipMessage)
    {

    }

    @Override // Call
    public void onInviteFailure(long sessionId,
                                String reason,
                                int code,
                                String sipMessage)
    {
        // The toast and the failure flag happen even when the session maps to no line.
        Toast.makeText(context, "Call failure", Toast.LENGTH_SHORT).show();
        SipLine session = findLineBySessionId(sessionId);
        isCallFailed = true;
        if (session == null)
        {
            return;
        }

        session.setDescriptionString("call failure" + reason);
        // When a transfer call fails, the original call it put on hold is resumed and made the
        // current line again.
        if (session.isReferCall())
        {
            SipLine originSession = findLineBySessionId(session.getOriginCallSessionId());
            if (originSession != null)
            {
                sdk.unHold(originSession.getSessionId());
                originSession.setHoldState(false);
                setCurrentLine(originSession);
                session.setDescriptionString("refer failure:" + reason + "resume orignal call");
            }
        }


        // The failed line is freed after the origin call is dealt with, because the origin lookup
        // needs this line's stored origin id.
        session.reset();

        // ScreenAV.context is expected to hold the call-screen Activity; finishing it closes that
        // screen.
        if(ScreenAV.context!=null){
            ((Activity) ScreenAV.context).finish();
        }
    }

    @Override // Call
    public void onInviteUpdated(long sessionId,
                                String audioCodecNames,
                                String videoCodecNames,
                                boolean existsAudio,
                                boolean existsVideo,
                                String sipMessage)
    {
        SipLine session = findLineBySessionId(sessionId);
        if (session == null)
        {
            return;
        }

        session.setDescriptionString("Call is updated");
    }

    @Override // Call
    public void onInviteConnected(long sessionId)
    {
        Toast.makeText(context, "Call Connected", Toast.LENGTH_SHORT).show();
        // The callback and counter are updated before the lookup, so they change even for a
        // session no line knows about.
        sipCallbacks.onInviteConnected(true);
        SipLine session = findLineBySessionId(sessionId);
        callConnected =1;
        if (session == null)
        {
            return;
        }

        session.setDescriptionString("Call is connected");
    }

    @Override // Call
    public void onInviteBeginingForward(String forwardTo)
    {

    }

    @Override // Call
    public void onInviteClosed(long sessionId)
    {

        SipLine session = findLineBySessionId(sessionId);
        callConnected =0;
        // The listener learns of the close before the lookup, even when no line matches the
        // session.
        sipCallbacks.onInviteConnected(false);
        if (session == null)
        {
            return;
        }

        // Resetting frees the line for findIdleLine before the call screen is closed.
        session.reset();

        if(ScreenAV.context!=null){
            ((Activity) ScreenAV.context).finish();
        }
        Toast.makeText(context, "Call Ended", Toast.LENGTH_SHORT).show();
        session.setDescriptionString(": Call closed.");
    }

    @Override // Call
    public void onDialogStateUpdated(String BLFMonitoredUri,
                                     String BLFDialogState,
                                     String BLFDialogId, 
                                     String BLFDialogDirection)
    {
        String tempString = "The user " + BLFMonitoredUri;
        tempString += " dialog state is updated: ";
        tempString += BLFDialogState;
        tempString += ", dialog id: ";
        tempString += BLFDialogId;
    }

    /**
     * Handles an incoming transfer request. It is rejected when the session is unknown or no line
     * is free. Otherwise the idle line is reserved by marking it active, so another invite cannot
     * take it while the user decides in the dialog.
     */
    @Override // Call
    public void onReceivedRefer(long sessionId,
                                long referId,
                                String to,
                                String from,
                                String referSipMessage)
    {
        final SipLine tempSession = findLineBySessionId(sessionId);
        if (tempSession == null)
        {
            sdk.rejectRefer(referId);
            return;
        }

        final SipLine referSession = findIdleLine();
        if (referSession == null)
        {
            sdk.rejectRefer(referId);
            return;
        }

        referSession.setSessionState(true);

        final String sipMessageCapture = referSipMessage;
        final long   referIdCapture    = referId;

        // One listener serves both buttons and branches on which button was pressed.
        DialogInterface.OnClickListener acceptBlindTransfer = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The current call is held before accepting; if the SDK returns a session
                        // id of 0 or less, the reserved line is freed and the held call is
                        // resumed.
                        sdk.hold(tempSession.getSessionId());
                        tempSession.setHoldState(true);
                        tempSession.setDescriptionString("Place currently call on hold on line: ");

                        long referSessionId = sdk.acceptRefer(referIdCapture, sipMessageCapture);
                        if (referSessionId <= 0)
                        {
                            referSession.setDescriptionString("Failed to accept REFER on line");

                            referSession.reset();

                            sdk.unHold(tempSession.getSessionId());
                            tempSession.setHoldState(false);
                        }
                        else
                        {

                            // On success the reserved line gets the new session id and remembers
                            // the held call as its origin, which onInviteFailure uses to resume
                            // that call.
                            referSession.setSessionId(referSessionId);
                            referSession.setSessionState(true);
                            referSession.setReferCall(true, tempSession.getSessionId());
                            referSession.setDescriptionString("Accepted the refer, new call is trying on line ");

                           _CurrentlyLine = referSession;
                            tempSession.setDescriptionString("Now current line is set to: "
                                    + _CurrentlyLine.getLineName());
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Rejecting also frees the line reserved above.
                        sdk.rejectRefer(referIdCapture);
                        referSession.reset();
                        break;

                    default:
                        break;
                }
            }
        };

        // The same listener is passed for both buttons; the first argument is shown as the
        // dialog's message.
        showGlobalDialog("Received REFER", "accept", acceptBlindTransfer, "reject", acceptBlindTransfer);
    }

    @Override // Call
    public void onReferAccepted(long sessionId)
    {

    }

    @Override // Call
    public void onReferRejected(long sessionId, String reason, int code)
    {

    }

    @Override // Call
    public void onRemoteHold(long sessionId)
    {

    }

    @Override // Call
    public void onRemoteUnHold(long sessionId,
                               String audioCodecNames,
                               String videoCodecNames,
                               boolean existsAudio,
                               boolean existsVideo)
    {

    }

    @Override // Refer
    public void onTransferTrying(long sessionId)
    {
        
    }

    @Override // Refer
    public void onTransferRinging(long sessionId)
    {

    }

    @Override // Refer
    public void onACTVTransferSuccess(long sessionId)
    {

    }

    @Override // Refer
    public void onACTVTransferFailure(long sessionId, String reason, int code)
    {

    }

    @Override // signaling
    public void onReceivedSignaling(long sessionId, String signaling)
    {
        
    }

    @Override // signaling
    public void onSendingSignaling(long sessionId, String signaling)
    {
        
    }

    @Override // signaling
    public void onWaitingVoiceMessage(String messageAccount,
                                      int urgentNewMessageCount,
                                      int urgentOldMessageCount,
                                      int newMessageCount,
                                      int oldMessageCount)
    {
        
    }

    @Override // signaling
    public void onWaitingFaxMessage(String messageAccount,
                                    int urgentNewMessageCount, 
                                    int urgentOldMessageCount,
                                    int newMessageCount,
                                    int oldMessageCount)
    {
        
    }

    @Override // signaling
    public void onRecvDtmfTone(long sessionId, int tone)
    {

    }

    @Override // signaling
    public void onRecvOptions(String optionsMessage)
    {
        
    }

    @Override // signaling
    public void onRecvInfo(String infoMessage)
    {
        
    }

    @Override // signaling
    public void onPresenceRecvSubscribe(long subscribeId,
                                        String fromDisplayName,
                                        String from,
                                        String subject)
    {
        
    }

    @Override // signaling
    public void onPresenceOnline(String fromDisplayName, String from, String stateText)
    {
        
    }

    @Override // signaling
    public void onPresenceOffline(String fromDisplayName, String from)
    {
        
    }

    @Override // signaling
    public void onRecvMessage(long sessionId,
                              String mimeType,
                              String subMimeType,
                              byte[] messageData,
                              int messageDataLength)
    {
        
    }

    @Override // signaling
    public void onSendMessageSuccess(long sessionId, long messageId)
    {

    }

    @Override // signaling
    public void onSendMessageFailure(long sessionId,
                                     long messageId,
                                     String reason,
                                     int code)
    {

    }

    @Override // signaling
    public void onSendOutOfDialogMessageSuccess(long messageId,
                                                String fromDisplayName,
                                                String from,
                                                String toDisplayName,
                                                String to)
    {

    }

    @Override // signaling
    public void onSendOutOfDialogMessageFailure(long messageId,
                                                String fromDisplayName,
                                                String from,
                                                String toDisplayName,
                                                String to,
                                                String reason,
                                                int code)
    {

    }

    @Override // signaling
    public void onSubscriptionFailure(long subscribeId, int statusCode)
    {

    }

    @Override // signaling
    public void onSubscriptionTerminated(long subscribeId)
    {

    }

    @Override // signaling
    public void onRecvOutOfDialogMessage(String fromDisplayName,
                                         String from,
                                         String toDisplayName,
                                         String to,
                                         String mimeType,
                                         String subMimeType,
                                         byte[] messageData,
                                         int messageDataLength,
                                         String sipMessage)
    {

    }

    @Override // signaling
    public void onRecvNotifyOfSubscription(long subscribeId,
                                           String subscriptionState,
                                           byte[] notifyMessage,
                                           int messageLength)
    {

    }

    @Override // media
    public void onPlayAudioFileFinished(long sessionId, String fileName)
    {
        
    }

    @Override // media
    public void onPlayVideoFileFinished(long sessionId)
    {

    }

    @Override // media
    public void onReceivedRTPPacket(long session,
                                    boolean isAudio,
                                    byte[] RTPPacket,
                                    int RTPPacketLength)
    {

    }

    @Override // media
    public void onSendingRTPPacket(long session,
                                   boolean isAudio,
                                   byte[] RTPPacket,
                                   int RTPPacketLength)
    {

    }

    @Override
    public void onAudioRawCallback(long sessionId, int callbackType, byte[] data, int dataLength, int samplingFreqHz)
    {

    }

    @Override
    public void onVideoRawCallback(long sessionId,
                                   int callbackType, 
                                   int width,
                                   int height,
                                   byte[] data,
                                   int dataLength)
    {

    }




    /**
     * Fixes the size of the line table; findIdleLine, findSessionByIndex and findLineBySessionId
     * all loop or bound-check against it.
     */
    private static final int MAX_LINES  = 8;


    /**
     * Static, so every lookup shares one line table; entries stay null until onCreate fills them.
     */
    private static final SipLine[] _CallSessions     = new SipLine[MAX_LINES];



    /**
     * Read from the array when the object is constructed, before onCreate fills it, so it stays
     * null until setCurrentLine or an answered, incoming or transferred call sets it.
     */
    private SipLine _CurrentlyLine = _CallSessions[0];

    /**
     * Set through setLoginState; the network listener re-registers only while this is true.
     */
    private boolean _SIPLogined = false;

    /**
     * True only between a registration success and the next failure or logout.
     */
    private boolean _SIPOnline  = false;

    private Activity currentActivity = null;


    /**
     * Builds a dialog from the application context rather than an Activity, so it can appear over
     * whatever is on screen. Each button is added only when its listener is non-null.
     */
    void showGlobalDialog(String body, 
                          String positiveButton,
                          DialogInterface.OnClickListener positiveButtonClick,
                          String negativeButton,
                          DialogInterface.OnClickListener negativeButtonClick)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(body);
        if (positiveButtonClick != null)
            builder.setPositiveButton(positiveButton,positiveButtonClick);
        if (negativeButtonClick != null)
            builder.setNegativeButton(negativeButton, negativeButtonClick);
        AlertDialog dialog = builder.create();
        // The window type has to be set before show(), since the dialog has no Activity window to
        // attach to.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        // Neither the back key nor touches outside the dialog dismiss it, so the user has to pick a
        // button.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


}
