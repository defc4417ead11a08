/*
 * Shows a chat list between this device and dispatch, sends typed text through the
 * StandStarterService messenger and fills the list from server replies. Between onStart and onStop
 * the fragment sits in Common.callbackResponseListeners. onStart also requests the canned messages
 * and replays any queued message JSON from Common.messageObjects. Replies reach
 * callbackResponseReceived: a received text is appended on the UI thread, while a history reply
 * replaces the whole list. items backs the adapter, so every change to it is followed by a notify
 * call and a scroll to the last row.
 */
package ralleren.standstarter.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import ralleren.standstarter.R;
import ralleren.standstarter.activities.MainActivity;
import ralleren.standstarter.adapter.MessageAdapter;
import ralleren.standstarter.classes.APICodes;
import ralleren.standstarter.classes.AppConstants;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.classes.GridSpacingItemDecoration;
import ralleren.standstarter.classes.LocalExceptions;
import ralleren.standstarter.classes.ResponseCode;
import ralleren.standstarter.interfaces.CallbackResponseListener;
import ralleren.standstarter.interfaces.ExceptionListener;
import ralleren.standstarter.models.BroadcastMessage;
import ralleren.standstarter.models.DispatcherMessage;
import ralleren.standstarter.models.StandStarterMessage;
import ralleren.standstarter.services.StandStarterService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.wasabeef.recyclerview.animators.LandingAnimator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesFragment extends Fragment implements View.OnClickListener, CallbackResponseListener, ExceptionListener {

    public static final String TAG = "MESSAGEFRAGMENT";
    public static boolean isVisible;
    static MessagesFragment fragment;
    /**
     * Adapter's backing list, holding mixed types: StandStarterMessage for this device's own
     * lines, and BroadcastMessage or DispatcherMessage for incoming ones.
     */
    ArrayList<Object> items = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private MessageAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private Button pttButton;
    private Button sendButton;
    private EditText textToSend;
    private CoordinatorLayout coordinatorLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages, container, false);
        return view;
    }

    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before the watcher is added, because textToSend is only assigned inside it.
        initilizedUIVariables(view);

        textToSend.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Enables sending only for non-blank text. Text made only of spaces leaves the
                    // button as it was, and an empty box disables it.
                    if (editable.length() > 0) {
                        if (!textToSend.getText().toString().trim().equalsIgnoreCase(""))
                            sendButton.setEnabled(true);
                    } else
                        sendButton.setEnabled(false);
                } catch (Exception e) {
                }
            }
        });
    }

    //--------------------------------------------------------------------------------------------------------------------------
    private void initilizedUIVariables(View view) {
        //ListView---------------------------------------------------------------------
        mRecyclerView = (RecyclerView) view.findViewById(R.id.FRAGMENT_MESSAGE_LIST);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new MessageAdapter(items, getContext());
        // One-column spacing of 5 dp between message rows.
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(1, Common.dpToPx(getContext(), 5), true));
        //animations of RecyclerView======================
        mRecyclerView.setItemAnimator(new LandingAnimator(new AnticipateOvershootInterpolator(1f)));
        // Add, remove, move and change animations each take 400 ms.
        mRecyclerView.getItemAnimator().setAddDuration(400);
        mRecyclerView.getItemAnimator().setRemoveDuration(400);
        mRecyclerView.getItemAnimator().setMoveDuration(400);
        mRecyclerView.getItemAnimator().setChangeDuration(400);
        //=======================================================
        mRecyclerView.setAdapter(mAdapter);
        // The list is laid out by this second LinearLayoutManager, not by the one kept in
        // mLayoutManager.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        //------------------------------------------------------------------------------

        pttButton = (Button) view.findViewById(R.id.MESSAGE_PTT_BTN);
        sendButton = (Button) view.findViewById(R.id.MESSAGE_SEND_BTN);
        textToSend = (EditText) view.findViewById(R.id.MESSAGE_TEXT);

        // A long press lists Common.cannedMessages. Picking entry num replaces the box text with
        // that message, and returning true consumes the long press.
        textToSend.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Canned Messages");

                // add a list
                String[] messages = Common.cannedMessages.toArray(new String[Common.cannedMessages.size()]);
                builder.setItems(messages, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int num) {
                        dialog.dismiss();
                        textToSend.setText(Common.cannedMessages.get(num));
                    }
                });

                builder.show();
                return true;
            }
        });

        textToSend.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or the keyboard's Done action sends through the same path as tapping the
                // button. Returning true consumes every editor action, including others.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    sendButton.performClick();
                }
                return true;
            }
        });

        //-------------------------------------------------------------------------------
        pttButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        // Looked up in the activity's layout, not the fragment's; it anchors the error snackbars.
        coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.main_view_coordinator_layout);
        //--------------------------------------------------------------------------------------------------
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Sets the activity title on every visibility change, including when the fragment is being
        // hidden.
        MainActivity.setTitle("Messages");
    }

    //--------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so replies are handled only while the fragment is
        // started.
        Common.callbackResponseListeners.add(this);
        getCannedMessages();
        fetchPreviousMessages();
    }

    private void fetchPreviousMessages() {
        // Stored messages are fed to both this fragment and MainActivity as successful receipts,
        // then cleared so a later onStart does not show them twice.
        if (Common.messageObjects.size() > 0) {
            for (JSONObject object : Common.messageObjects) {
                callbackResponseReceived(APICodes.RECIEVE_TEXT_MESSAGE, object, 1);
                ((MainActivity) getActivity()).callbackResponseReceived(APICodes.RECIEVE_TEXT_MESSAGE, object, 1);
            }
            Common.messageObjects.clear();
        }
    }

    private void getCannedMessages() {
        Map<String, String> params = new HashMap<>();
        // Sends an empty parameter map through the static request object of
        // EnroutedandMyStandFragment, which must already have been created.
        EnroutedandMyStandFragment.mhttpRequest.postHttp(APICodes.GET_CANNED_MESSAGES, params, false, AppConstants.RETRY_COUNT);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.MESSAGE_PTT_BTN:
                // Push-to-talk goes through Common.portSip with this fragment passed in.
                Common.portSip.pttCall(this);
                break;

            case R.id.MESSAGE_SEND_BTN:
                if (textToSend.getText().toString().length() != 0)
                    sendText();
                break;

            default:
                break;
        }

    }

    private void sendText() {
        String msg = textToSend.getText().toString();
        if (msg != "") {
            Map<String, String> params = new HashMap<>();
            params.put("MsgTag", Common.getDateTime());
            params.put("DeviceNum", Common.getDeviceID(getActivity()));
            params.put("msg", msg);
            try {
                // The service receives SEND_TEXT with the params map as obj. The message is added to
                // the list and the box cleared only if send() does not throw, so on failure the
                // typed text stays.
                Message msgTo = Message.obtain();
                msgTo.what = StandStarterService.SEND_TEXT;
                msgTo.obj = params;
                Common.mStandStarterService.getmAVLMessenger().send(msgTo);
                // Own messages are labelled "ME" and stamped with the device's current time, not a
                // server time.
                items.add(new StandStarterMessage("ME", msg, Common.getCurrentDateTimeInString()));
                mAdapter.notifyItemInserted(items.size() - 1);
                mRecyclerView.scrollToPosition(items.size() - 1);
                textToSend.setText("");
            } catch (Exception e) {
                callBackExceptionListener("[Exception in MessageFragment:sendText] \n[" + e.getLocalizedMessage() + "]", "Message sending failed");
                e.printStackTrace();
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onStop() {
        super.onStop();
        // Unregistered so replies arriving while stopped do not touch this fragment's views.
        Common.callbackResponseListeners.remove(this);
    }

    //--------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void callbackResponseReceived(final int apiCalled, final JSONObject jsonResponse, final int isSuccess) {

        try {
            if (isSuccess > 0) {
                if (apiCalled == APICodes.RECIEVE_TEXT_MESSAGE) {
                    msgRecieved(jsonResponse);
                } else if (apiCalled == APICodes.GET_MESSAGE_HISTORY) {
                    // A history reply rebuilds the list from scratch, so earlier items, including
                    // locally sent ones, are dropped.
                    JSONArray array = jsonResponse.getJSONArray("ListOfHistoryMessages");
                    items.clear();//Clearing previous section data
                    int size = array.length();
                    JSONObject object;
                    String message;
                    String type;
                    for (int i = 0; i < array.length(); i++) {
                        object = array.getJSONObject(i);
                        // OUTBOUND entries come from dispatch. The text after the first "~" is a
                        // type tag: "Go to gate~B" shows "Go to gate" as a broadcast, while any
                        // other tag or no tag shows the message as a dispatcher line.
                        if (object.getString("MessageDirection").equalsIgnoreCase("OUTBOUND")) {

                            message = object.getString("Message");
                            type = "";

                            if (message.contains("~")) {
                                type = message.substring(message.indexOf("~") + 1);
                                message = message.substring(0, message.indexOf("~"));
                            }
                            if (type.equalsIgnoreCase("B"))
                                items.add(new BroadcastMessage(object.getString("User"), message, object.getString("MessageDate")));
                            else
                                items.add(new DispatcherMessage(object.getString("User"), message, object.getString("MessageDate")));

                        } else if (object.getString("MessageDirection").equalsIgnoreCase("INBOUND")) {
                            // INBOUND entries are this device's own sent messages, kept whole,
                            // tilde and all.
                            items.add(new StandStarterMessage("ME", object.getString("Message"), object.getString("MessageDate")));
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    mRecyclerView.scrollToPosition(items.size() - 1);
                }
            } else {
                // Failed canned-message requests are silent. Other failures show a snackbar unless
                // ResponseCode is missing or is the no-record code.
                if (apiCalled != APICodes.GET_CANNED_MESSAGES) {
                    if (jsonResponse.has("ResponseCode") && jsonResponse.getInt("ResponseCode") != ResponseCode.NORECORDFOUND)
                        Common.createSnackBar(coordinatorLayout, "[" + APICodes.getApiName(apiCalled) + "]" + jsonResponse.getString("responseMessage"), "DISMISS", Snackbar.LENGTH_LONG, true);
                }
            }
        } catch (JSONException e) {
            callBackExceptionListener("[Exception in MessageFragment:callbackResponseReceived(JSONException)] \n[" + e.getLocalizedMessage() + "]", "Message failed");
            e.printStackTrace();
        } catch (ParseException e) {
            callBackExceptionListener("[Exception in MessageFragment:callbackResponseReceived(ParseException)] \n[" + e.getLocalizedMessage() + "]", "Message failed");
            e.printStackTrace();
        }
    }

    private void msgRecieved(final JSONObject jsonResponse) {
        // Replies can arrive off the UI thread, so the list and adapter are changed on it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A "broadcast" field of "B", in any case, marks a broadcast; anything else is
                    // a dispatcher message. A missing field throws and is logged.
                    if (jsonResponse.getString("broadcast").equalsIgnoreCase("B"))
                        items.add(new BroadcastMessage(jsonResponse.getString("Name"),
                                jsonResponse.getString("msg"), Common.getCurrentDateTimeInString()));
                    else
                        items.add(new DispatcherMessage(jsonResponse.getString("Name"),
                                jsonResponse.getString("msg"), Common.getCurrentDateTimeInString()));

                    mAdapter.notifyItemInserted(items.size() - 1);
                    mRecyclerView.scrollToPosition(items.size() - 1);
                } catch (Exception e) {
                    String exception = "[Exception in MessageFragment:msgRecieved] \n[" + e.getLocalizedMessage() + "]";
                    callBackExceptionListener(exception, "Message failed");
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void callBackExceptionListener(String exception, String displayMessage) {
        new LocalExceptions().LogException(getContext(), null, exception, displayMessage);
    }
}
