/*
 * Shows the vehicles at the employee's own stand in a list. The user can pull to refresh it or
 * mark every vehicle out of the stand at once, and the list redraws when the shared vehicle lists
 * change. Views are wired in onViewCreated only when Common.employee is set. The adapter wraps
 * Common.myStandVehicles and sits in a static field, so getAdapter can hand it to other code. The
 * fragment joins childFragments in onResume and leaves it in onStop, and updateAdapters resends
 * flagged removals, stops the refresh spinner and redraws.
 */
package ralleren.standstarter.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ralleren.standstarter.R;
import ralleren.standstarter.activities.MainActivity;
import ralleren.standstarter.adapter.MyStandAdapter;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.classes.GridSpacingItemDecoration;
import ralleren.standstarter.models.Vehicle;
import ralleren.standstarter.util.HttpVolleyRequests;

import jp.wasabeef.recyclerview.animators.LandingAnimator;

public class MyStandFragment extends EnroutedandMyStandFragment implements EnroutedandMyStandFragment.CallingMethods {
    public static final String TAG = "ENROUTELISTFRAGMENT";
    /**
     * Static, so one adapter is shared by every instance and replaced each time a view is built
     * with an employee set; it stays null until then.
     */
    private static MyStandAdapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private TextView tv_mystand_title;
    private Button btn_group_load;
    private Context fragmentContext;

    /**
     * Returns null until initializeUXVariables has run with Common.employee set.
     */
    public static MyStandAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept because getContext returns null once the fragment is detached; it is used later to
        // turn the item spacing from dp into pixels.
        fragmentContext = getContext();
        // The fragment itself is passed as both callback arguments to the request helper.
        mhttpRequest = new HttpVolleyRequests(getContext(),this,this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered while resumed and removed in onStop; the adapter is redrawn in case the
        // shared vehicle list changed while the fragment was in the background.
        childFragments.add(this);
        if(adapter!=null)
            adapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_stand, container, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Sets the activity title on every hint change, whether the fragment becomes visible or
        // hidden.
        MainActivity.setTitle("My Stand");

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initializeUXVariables(view);

    }

    private void initializeUXVariables(View view) {
        // Without an employee nothing is wired: the fields stay null and the list gets no adapter,
        // which is why updateAdapters checks refreshLayout and adapter for null.
        if(Common.employee!=null) {

            recyclerView = (RecyclerView)view.findViewById(R.id.mystand_recyclerView);
            refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.mystand_swipeRefreshLayout);
            tv_mystand_title = (TextView) view.findViewById(R.id.tv_mystand_title);


            btn_group_load = (Button) view.findViewById(R.id.btn_group_load);
            btn_group_load.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With an empty list no dialog is shown, so the tap does nothing.
                    if(Common.myStandVehicles.size()>0){
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setIcon(R.drawable.alert);
                        builder.setTitle("Alert!");
                        // There is no negative button; the cancelable flag lets the user dismiss
                        // the dialog with back or a tap outside it.
                        builder.setCancelable(true);

                        builder.setMessage("Are you sure you want to mark all vehicles OUT of stand?");

                        builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only a confirm reaches the adapter's performAll.
                                adapter.performAll();
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            });
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshdata();
                }
            });


            adapter = new MyStandAdapter(getContext(),Common.myStandVehicles);
            tv_mystand_title.setText("Stand Name: "+Common.employee.getStandName());

            // The 5 dp spacing is converted to pixels for this device's density before it is
            // passed on.
            recyclerView.addItemDecoration(new GridSpacingItemDecoration(1, Common.dpToPx(fragmentContext,5), true));
            recyclerView.setItemAnimator(new LandingAnimator(new AnticipateInterpolator(2)));

            // All four animation kinds run for 100 ms; this is set after the animator is
            // installed, because getItemAnimator returns that instance.
            recyclerView.getItemAnimator().setAddDuration(100);
            recyclerView.getItemAnimator().setRemoveDuration(100);
            recyclerView.getItemAnimator().setMoveDuration(100);
            recyclerView.getItemAnimator().setChangeDuration(100);

            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

            // The employee check repeats the outer one; in test mode no periodic refresh starts,
            // so the list changes only through pull-to-refresh or updateAdapters.
            if(Common.employee!=null && !Common.employee.isTestMode()){
                autoRefresh();
            }
        }

    }



    @Override
    public void onStop() {
        super.onStop();
        childFragments.remove(this);
    }

    public void refreshdata(){
        // Reached from the pull-to-refresh listener, which exists only when an employee was set;
        // the request is for the employee's stand name.
        fetchEnroutedVehicles(Common.employee.getStandName());
    }




    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Each removed vehicle flagged for another try is resent once, if the adapter exists. The flag
     * is then cleared whether or not it was set, so the next call won't resend it.
     */
    @Override
    public void updateAdapters(boolean value) {
        for (Vehicle vehicle: Common.removedVehicles) {
            if(vehicle.isSendRequestAgain() && adapter!=null){
                adapter.sendTripUpdateRequest(vehicle);
            }
            vehicle.setSendRequestAgain(false);
        }
        if(refreshLayout!=null)
            refreshLayout.setRefreshing(false);
        // Passing false stops the spinner but leaves the list unredrawn; so does a missing adapter.
        if(value && adapter!=null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void etaCalculated() {

    }
}
