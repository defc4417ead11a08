/*
 * Switches the Enroute screen between a list and a map child fragment, both declared in the layout
 * and found through the child fragment manager, and lets the user start a group load of vehicles.
 * Which child is shown is held in the static isListActive and isMapActive flags.
 * getRequiredEnrouteFragment applies the flags by hiding one child, showing the other and
 * colouring the tabs to match. The fragment adds itself to the inherited childFragments collection
 * in onResume and implements the CallingMethods callbacks etaCalculated and updateAdapters, which
 * pass a refresh on to its children.
 */
package ralleren.standstarter.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ralleren.standstarter.R;
import ralleren.standstarter.activities.MainActivity;
import ralleren.standstarter.adapter.EnrouteAdapter;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.dialogs.LoadVehiclesDialog;
import ralleren.standstarter.dialogs.RequestVehiclesDialog;

public class EnrouteFragment extends EnroutedandMyStandFragment implements View.OnClickListener, EnroutedandMyStandFragment.CallingMethods {

    public static final String TAG = "ENROUTEFRAGMENT";
    /**
     * These flags are shared by all instances and are kept opposite to each other; the list shows
     * first because only isListActive starts true.
     */
    public static boolean isMapActive;
    public static boolean isListActive = true;
    /**
     * These static references are replaced each time a view is created and are read by
     * etaCalculated and updateAdapters.
     */
    static EnrouteMapFragment enrouteMapFragment;
    static EnrouteListFragment enrouteListFragment;
    private LoadVehiclesDialog dialogFragment;
    private LinearLayout list_tab, map_tab, enrouteGroupLoad;
    private Context context;

    /**
     * A value of 0 selects the list and 1 selects the map; any other value changes nothing and
     * does not redraw.
     */
    public void setTabsState(int listState) {
        switch (listState) {
            case 0:
                isMapActive = false;
                isListActive = true;
                getRequiredEnrouteFragment();
                break;
            case 1:
                isMapActive = true;
                isListActive = false;
                getRequiredEnrouteFragment();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enroute, null);
        context = getContext();
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        MainActivity.setTitle("Enroute");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        map_tab = view.findViewById(R.id.enrouteMapTab);
        list_tab = view.findViewById(R.id.enrouteListTab);
        enrouteGroupLoad = view.findViewById(R.id.enrouteGroupLoadTab);
        map_tab.setOnClickListener(this);
        list_tab.setOnClickListener(this);
        enrouteGroupLoad.setOnClickListener(this);
        FragmentManager childFragmentManager = getChildFragmentManager();
        // The children are looked up by their layout ids rather than created here, so they must be
        // declared in fragment_enroute.
        enrouteListFragment = (EnrouteListFragment) childFragmentManager.findFragmentById(R.id.fragment_enroute_list);
        enrouteMapFragment = (EnrouteMapFragment) childFragmentManager.findFragmentById(R.id.fragment_enroute_map);
        // This runs after the tab views are bound, because getRequiredEnrouteFragment colours the
        // tabs.
        getRequiredEnrouteFragment();
        // Auto refresh starts only for a logged-in employee who is not in test mode; with no
        // employee nothing is refreshed here.
        if (Common.employee != null)
            if (!Common.employee.isTestMode())
                autoRefresh();
    }

    /**
     * Uses the saved context, the tab views and both children, so onCreateView and onViewCreated
     * must have run first.
     */
    private void getRequiredEnrouteFragment() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
        if (isListActive) {
            fragmentTransaction.hide(enrouteMapFragment);
            fragmentTransaction.show(enrouteListFragment);
            list_tab.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
            map_tab.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        } else {
            fragmentTransaction.hide(enrouteListFragment);
            fragmentTransaction.show(enrouteMapFragment);
            map_tab.setBackgroundColor(context.getResources().getColor(R.color.colorAccent));
            list_tab.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        }
        fragmentTransaction.commit();
        // This applies the show and hide at once instead of waiting for the commit to be processed
        // later on the main thread.
        childFragmentManager.executePendingTransactions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment stays in childFragments from onResume until onStop removes it.
        childFragments.add(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.enrouteMapTab) {
            if (!isMapActive)
                setTabsState(1);
        } else if (v.getId() == R.id.enrouteListTab) {
            if (!isListActive)
                setTabsState(0);
        } else if (v.getId() == R.id.enrouteGroupLoadTab) {
            // If vehicles are already picked in the adapter, Group Load loads them directly; if
            // none are picked, it opens the load dialog instead.
            if (EnrouteAdapter.vehicleListToGroupLoad.size() > 0) {
                EnrouteListFragment.enrouteAdapter.groupLoad();
            } else {
                FragmentManager supportFragmentManager = getChildFragmentManager();
                FragmentTransaction ft = supportFragmentManager.beginTransaction();
                // A new dialog is made on first use or when the old one no longer has a Dialog;
                // otherwise the existing one is shown again through showHiddenDialog.
                if (dialogFragment == null) {
                    dialogFragment = LoadVehiclesDialog.newInstance(null);
                    dialogFragment.show(ft, RequestVehiclesDialog.TAG);
                } else if (dialogFragment.getDialog() == null) {
                    dialogFragment = LoadVehiclesDialog.newInstance(null);
                    dialogFragment.show(ft, RequestVehiclesDialog.TAG);
                } else dialogFragment.showHiddenDialog();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        childFragments.remove(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void etaCalculated() {
        // After ETA calculation only the list is refreshed, always with showProgress true, and the
        // map is left as it was.
        if (Common.employee != null) enrouteListFragment.enrouteNotifyDataSetChanged(true);
    }

    @Override
    public void updateAdapters(boolean showProgress) {
        // Both children are refreshed only while an employee is logged in.
        if (Common.employee != null) {
            enrouteListFragment.enrouteNotifyDataSetChanged(showProgress);
            enrouteMapFragment.enrouteNotifyDataSetChanged(showProgress);
        }
    }
}
