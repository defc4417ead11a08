/*
 * Lists en-route vehicles for the selected stand in a RecyclerView and lets the user pick the
 * stand, pull to refresh, request vehicles or report an unscheduled arrival. A stand change or a
 * pull calls refreshdata, which hands the fetch for Common.currentStandName to the parent
 * EnrouteFragment. The parent's updateAdapters and etaCalculated later call
 * enrouteNotifyDataSetChanged, which resends flagged trip updates, stops the refresh indicator and
 * redraws the list. The adapter is kept in a static field so that the parent can run groupLoad on
 * it, and it is built over the shared Common.vehicleListToDisplay list.
 */
package ralleren.standstarter.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ralleren.standstarter.R;
import ralleren.standstarter.activities.LoginActivity;
import ralleren.standstarter.adapter.EnrouteAdapter;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.classes.GridSpacingItemDecoration;
import ralleren.standstarter.dialogs.ArrivedUnscheduledVehicleDialog;
import ralleren.standstarter.dialogs.RequestVehiclesDialog;
import ralleren.standstarter.models.Stand;
import ralleren.standstarter.models.Vehicle;

import jp.wasabeef.recyclerview.animators.SlideInRightAnimator;

public class EnrouteListFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "ENROUTELISTFRAGMENT";
    /**
     * Because this field is static and replaced on every view creation, it refers to the adapter
     * of the most recently created list view.
     */
    public static EnrouteAdapter enrouteAdapter;
    RecyclerView recyclerView;
    private Context fragmentContext;
    private ImageView btn_requestVehicles, btn_arrived_unscheduled;
    private RequestVehiclesDialog dialogFragment;
    private boolean orientationLand;
    private SwipeRefreshLayout refreshLayout;
    private Spinner standSpinner;
    private ArrayAdapter standAdapter;


    public EnrouteListFragment() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientationLand = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is captured once here and later used for the dp conversion of the item
        // spacing.
        fragmentContext = getContext();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is redrawn when the fragment resumes, so changes made to the shared list while
        // it was paused are shown.
        if (enrouteAdapter != null) enrouteAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_enroute_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeUXVariables(view);
    }

    /**
     * This casts the parent, so the fragment must be a child of EnrouteFragment; the fetch is for
     * whichever stand is current in Common.
     */
    public void refreshdata() {
        ((EnrouteFragment) getParentFragment()).fetchEnroutedVehicles(Common.currentStandName);
    }

    private void initializeUXVariables(View view) {
        recyclerView = view.findViewById(R.id.enroute_recyclerView);
        refreshLayout = view.findViewById(R.id.enroute_swipeRefreshLayout);
        btn_requestVehicles = view.findViewById(R.id.btn_requestVehicles);
        btn_arrived_unscheduled = view.findViewById(R.id.btn_arrived_unscheduled);
        btn_arrived_unscheduled.setOnClickListener(this);
        btn_requestVehicles.setOnClickListener(this);

        // A pull to refresh only starts the fetch; enrouteNotifyDataSetChanged stops the indicator
        // later.
        refreshLayout.setOnRefreshListener(this::refreshdata);

        enrouteAdapter = new EnrouteAdapter(getContext(), Common.vehicleListToDisplay);

        // Item spacing is 5 dp, converted to pixels for this screen's density.
        GridSpacingItemDecoration gridSpacingItemDecoration = new GridSpacingItemDecoration(1, Common.dpToPx(fragmentContext, 5), true);
        recyclerView.addItemDecoration(gridSpacingItemDecoration);
        // Every item animation lasts 100 ms, and new rows slide in from the right with an
        // overshoot.
        recyclerView.setItemAnimator(new SlideInRightAnimator(new AnticipateOvershootInterpolator(2f)));
        recyclerView.getItemAnimator().setAddDuration(100);
        recyclerView.getItemAnimator().setRemoveDuration(100);
        recyclerView.getItemAnimator().setMoveDuration(100);
        recyclerView.getItemAnimator().setChangeDuration(100);
        recyclerView.setAdapter(enrouteAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        standSpinner = view.findViewById(R.id.login_view_spinner);
        standAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, LoginActivity.standArray);
        standAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        standSpinner.setAdapter(standAdapter);
        // Preselects the employee's own stand by name, ignoring case; if several stands match, the
        // last match wins, and Common.employee must be non-null at this point.
        for (int pos = 0; pos < LoginActivity.standArray.size(); pos++) {
            if (LoginActivity.standArray.get(pos).getStandName().equalsIgnoreCase(Common.employee.getStandName()))
                standSpinner.setSelection(pos);
        }
        standSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a stand makes it the current stand, fetches its vehicles, clears the
                // vehicles picked for group load and shows the refresh indicator until the fetch
                // reports back.
                standSpinner.setActivated(false);
                Common.currentStandName =
                        ((Stand) standSpinner.getSelectedItem()).getStandName();
                refreshdata();
                EnrouteAdapter.vehicleListToGroupLoad.clear();
                refreshLayout.setRefreshing(true);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Returns the static adapter to other classes; it is null until a list view has been created.
     */
    public static EnrouteAdapter getAdapter() {
        return enrouteAdapter;
    }

    public void enrouteNotifyDataSetChanged(boolean showProgress) {
        // Each flagged vehicle gets one trip update request per call, and then every flag is
        // cleared, so a vehicle is resent again only if it is flagged again.
        for (Vehicle vehicle : Common.myStandVehicles) {
            if (vehicle.isSendRequestAgain()) {
                enrouteAdapter.sendTripUpdateRequest(vehicle, "true");
            }
            vehicle.setSendRequestAgain(false);
        }
        // The null check covers calls that arrive before this fragment's view has been created.
        if (refreshLayout != null) refreshLayout.setRefreshing(false);
        // The list is redrawn only when showProgress is true; with false, only the resends and the
        // indicator are handled.
        if (showProgress) enrouteAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        FragmentManager fragmentManager;
        FragmentTransaction ft;
        int id = view.getId();
        if (id == R.id.btn_requestVehicles) {
            fragmentManager = getChildFragmentManager();
            ft = fragmentManager.beginTransaction();
            // A new request dialog is built on first use or when the previous one no longer has a
            // Dialog; otherwise the hidden one is shown again.
            if (dialogFragment == null) {
                dialogFragment = RequestVehiclesDialog.newInstance(null);
                dialogFragment.show(ft, RequestVehiclesDialog.TAG);
            } else if (dialogFragment.getDialog() == null) {
                dialogFragment = RequestVehiclesDialog.newInstance(null);
                dialogFragment.show(ft, RequestVehiclesDialog.TAG);
            } else dialogFragment.showHiddenDialog();
        } else if (id == R.id.btn_arrived_unscheduled) {
            fragmentManager = getChildFragmentManager();
            ft = fragmentManager.beginTransaction();
            // A new unscheduled-arrival dialog is made on every click, with no reuse of an earlier
            // one.
            ArrivedUnscheduledVehicleDialog.newInstance(null).show(ft, RequestVehiclesDialog.TAG);
        }
    }

}
