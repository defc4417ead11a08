/*
 * Shows vehicle counts per stand, with the employee's own stand in a header and the other stands
 * in a list. autoRefresh starts a Timer that, whenever Common.isSTATSResponseReceived is true,
 * clears that flag and posts a stand-stats request; a visibility hint change does the same once.
 * callbackResponseReceived fills the static statsList from the reply and moves the entry matching
 * the employee's stand into myStandStats and the header. It then redraws the list and calls
 * Common.updateStatsData. The request helper is created only in setUserVisibleHint, so requests
 * rely on that call having happened, and onDestroyView cancels the timer.
 */
package ralleren.standstarter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import ralleren.standstarter.R;
import ralleren.standstarter.activities.MainActivity;
import ralleren.standstarter.classes.APICodes;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.classes.LocalExceptions;
import ralleren.standstarter.interfaces.CallbackResponseListener;
import ralleren.standstarter.interfaces.ExceptionListener;
import ralleren.standstarter.models.StatsItem;
import ralleren.standstarter.util.HttpVolleyRequests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class StatsFragment extends Fragment implements CallbackResponseListener, ExceptionListener {
    HttpVolleyRequests mhttpRequest;
    ListView listView;
    StatsAdapter adapter;
    CoordinatorLayout coordinatorLayout;
    TextView tv_standName, tv_count_at_stand, tv_count_enroute, tv_count_waiting, tv_count_total_demands;
    /**
     * Static and shared by all instances; the adapter wraps this same list, so changes show after
     * notifyDataSetChanged.
     */
    public static List<StatsItem> statsList = new ArrayList<>();
    /**
     * Copy of the own stand's entry from the latest response; it keeps its old value when a
     * response has no match.
     */
    public static StatsItem myStandStats;
    LinearLayout my_stand_stats_layout;
    public StatsFragment() {
        // Required empty public constructor
    }
    private static Thread autoRefresh;
    Timer fetchStatstimer = new Timer();
    private Runnable fetchStats;

    /**
     * Can be called again: any running timer is cancelled and purged first, because a cancelled
     * Timer cannot take new tasks, and a fresh one is built.
     */
    public void autoRefresh(){
        try{
            if(fetchStatstimer!=null) {
                fetchStatstimer.cancel();
                fetchStatstimer.purge();
                fetchStatstimer = null;
            }
            // Polls the stats periodically, only once the previous response has arrived
            fetchStatstimer = new Timer();
            // Delay 0 makes the first tick immediate, and the period is the setting times 1000, so
            // a setting of 30 gives a tick every 30000 ms. A setting of zero or less makes
            // schedule throw, which the catch below logs. Ticks run on the Timer's own thread, not
            // the main thread.
            fetchStatstimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    if(Common.isSTATSResponseReceived){
                        // Cleared before the request, so later ticks skip until the flag is set
                        // true again; if it never is, polling stops.
                        Common.isSTATSResponseReceived =false;
                        getStats();
                    }
                }
            },0,Common.generalSettings.getSTAND_LGS_QueueRefreshTimer()*1000);

            if(autoRefresh==null || autoRefresh.getState()== Thread.State.TERMINATED)
                autoRefresh = new Thread(null, fetchStats,"msg_sender_thread");
            if(autoRefresh.getState()== Thread.State.NEW)
                autoRefresh.start();
        }catch (Exception ex){
            // The detailed text and a short display message both go through
            // callBackExceptionListener to LocalExceptions.
            callBackExceptionListener("[Exception in StatsFragment:autoRefresh] \n[" + ex.getLocalizedMessage() + "]", "Auto refresh failed");
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stats, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tv_standName = (TextView) view.findViewById(R.id.tv_stand_name);
        tv_count_at_stand = (TextView)view.findViewById(R.id.tv_count_at_stand);
        tv_count_enroute = (TextView)view.findViewById(R.id.tv_count_enroute);
        tv_count_waiting  = (TextView)view.findViewById(R.id.tv_count_waiting);
        tv_count_total_demands  = (TextView)view.findViewById(R.id.tv_count_total_demands);

        coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        my_stand_stats_layout = (LinearLayout)view.findViewById(R.id.stats_layout);
        my_stand_stats_layout.setBackgroundColor(getResources().getColor(R.color.Tan));

        listView = (ListView) view.findViewById(R.id.list);
        // The adapter shares statsList itself, so the response handler only has to notify it after
        // changing the list.
        adapter = new StatsAdapter(getContext(), R.layout.item_stats, statsList);
        listView.setAdapter(adapter);

        // Polling starts each time the view is built and stops in onDestroyView.
        autoRefresh();
    }

    void addFakeStats(){
        statsList.clear();
        statsList.add(new StatsItem("Stand 3", "STND3",1,10,4,19));
        statsList.add(new StatsItem("Stand 2", "STND2",1,2,4,10));
        statsList.add(new StatsItem("Stand 1", "STND1",2,5,3,20));
        statsList.add(new StatsItem("Stand 4", "STND4",3,10,9,30));
        statsList.add(new StatsItem("Stand 5", "STND5",4,20,3,55));
        statsList.add(new StatsItem("Stand 6", "STND6",5,21,4,40));
        statsList.add(new StatsItem("Stand 7", "STND7",1,4,2,9));
        statsList.add(new StatsItem("Stand 8", "STND8",2,2,1,8));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        MainActivity.setTitle("Stats");
        // The only place the request helper is created; getStats called from the timer uses it
        // too.
        if(mhttpRequest==null)
            mhttpRequest = new HttpVolleyRequests(getContext(),this,this);
        // Asks for fresh stats on each hint change, visible or not, unless the flag shows a
        // request is still pending.
        if(Common.isSTATSResponseReceived) {
            Common.isSTATSResponseReceived = false;
            getStats();
        }
    }

    private void getStats(){
        Map<String, String> dlParams = new HashMap<>();
        dlParams.put("DeviceNum", Common.getDeviceID(getContext()));
        // The request code is the one callbackResponseReceived checks for.
        dlParams.put("MsgTag", Common.getDateTime());

        mhttpRequest.postHttp(APICodes.GET_STAND_STATS, dlParams, false, 0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The timer is cancelled and nulled, so the next autoRefresh builds a new one and no task
        // keeps posting requests after the view is gone.
        if(autoRefresh!=null){
            autoRefresh.interrupt();
            autoRefresh = null;
        }
        if(fetchStatstimer!=null){
            fetchStatstimer.cancel();
            fetchStatstimer = null;
        }
    }

    @Override
    public void callbackResponseReceived(int apiCalled, JSONObject jsonResponse, int isSuccess) {
        try {
            // With no employee there is no stand to match, so the response is ignored entirely.
            if(Common.employee!=null) {
                // Only successful stats responses are handled.
                if (isSuccess > 0 && APICodes.GET_STAND_STATS == apiCalled) {
                    // Parses the reply into the shared statsList; the match and removal below work
                    // on whatever it leaves there.
                    StatsItem.fromJson(jsonResponse, statsList);
                    // The own stand is shown separately and taken out of the list
                    for (int i = 0; i < statsList.size(); i++) {
                        StatsItem stats = statsList.get(i);
                        // Matched case-insensitively: an acronym STND3 matches a stand name stnd3.
                        if (stats.getAcronym().equalsIgnoreCase(Common.employee.getStandName())) {
                            // A copy, so the header keeps its values after the list entry is
                            // removed.
                            myStandStats = new StatsItem(stats);

                            tv_standName.setText(myStandStats.getStandName());
                            tv_count_at_stand.setText(String.valueOf(myStandStats.getCountAtStand()));
                            tv_count_enroute.setText(String.valueOf(myStandStats.getCountEnroute()));
                            tv_count_waiting.setText(String.valueOf(myStandStats.getCountWaiting()));
                            tv_count_total_demands.setText(String.valueOf(myStandStats.getCountTotalDemands()));

                            // Breaking right after removing at i keeps the loop index valid. Only
                            // the first match is removed, so a second entry with the same acronym
                            // stays in the list.
                            statsList.remove(i);
                            break;
                        }
                    }

                    // Also runs when no entry matched; the header then keeps its previous values.
                    adapter.notifyDataSetChanged();
                    Common.updateStatsData();
                }
            }
        }catch (Exception ex){
            // Any failure is only printed, and the list and header keep their last state.
            ex.printStackTrace();
        }
    }


    @Override
    public void callBackExceptionListener(String exception, String displayMessage) {
        // Hands both texts to LocalExceptions along with the current context.
        new LocalExceptions().LogException(getContext(), null,exception,displayMessage);
    }


    /**
     * Binds each StatsItem to one item_stats row, filling the same five fields as the header.
     */
    class StatsAdapter extends ArrayAdapter<StatsItem> {

        public StatsAdapter(Context context, int resId) {
            super(context, resId);
        }

        public StatsAdapter(Context context, int resourceId, List<StatsItem> items) {
            super(context, resourceId, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and only a missing one is inflated; it is inflated with no
            // parent, so no layout params from the list are applied.
            if (convertView == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                convertView = vi.inflate(R.layout.item_stats, null);
            }

            StatsItem item = getItem(position);
            // A null item leaves the row as it was, including any text from its earlier use.
            if(item != null){
                TextView tv_standName = (TextView) convertView.findViewById(R.id.tv_stand_name);
                TextView tv_count_at_stand = (TextView)convertView.findViewById(R.id.tv_count_at_stand);
                TextView tv_count_enroute = (TextView)convertView.findViewById(R.id.tv_count_enroute);
                TextView tv_count_waiting  = (TextView)convertView.findViewById(R.id.tv_count_waiting);
                TextView tv_count_total_demands  = (TextView)convertView.findViewById(R.id.tv_count_total_demands);

                // Each field is set only if the row layout contains it.
                if(tv_standName!=null){
                    tv_standName.setText(item.getStandName());
                }
                if(tv_count_at_stand!=null) {
                    tv_count_at_stand.setText(String.valueOf(item.getCountAtStand()));
                }
                if(tv_count_enroute!=null){
                    tv_count_enroute.setText(String.valueOf(item.getCountEnroute()));
                }
                if(tv_count_waiting!=null) {
                    tv_count_waiting.setText(String.valueOf(item.getCountWaiting()));
                }
                if(tv_count_total_demands!=null) {
                    tv_count_total_demands.setText(String.valueOf(item.getCountTotalDemands()));
                }


            }

            return convertView;

        }

    }

}
