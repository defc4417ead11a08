/*
 * Shows one vehicle on a map and keeps its marker on that vehicle's latest position. onCreate
 * reads the vehicle number and asks the map fragment for its map asynchronously. Between onResume
 * and onPause the activity sits in EnroutedandMyStandFragment.childFragments. updateAdapters looks
 * the number up in Common.vehicleListToDisplay and adds or moves the marker. It does nothing until
 * both the map and a matching vehicle exist, so the first call that has both places the marker.
 */
package ralleren.standstarter.activities;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ralleren.standstarter.R;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.fragments.EnroutedandMyStandFragment;
import ralleren.standstarter.fragments.EnrouteMapFragment;
import ralleren.standstarter.models.Vehicle;

/**
 * Shows one vehicle, named by its number in the extra "Vehicle", on the map and follows it as the
 * enroute list updates.
 */
public class VehicleMapActivity extends AppCompatActivity implements OnMapReadyCallback, EnroutedandMyStandFragment.CallingMethods {

    /**
     * The camera zoom used once, when the marker is first placed; later moves keep whatever zoom
     * the user has chosen.
     */
    static final float VEHICLE_ZOOM = 16;

    /**
     * The number from the intent; it may be null if the extra is missing, and then no vehicle ever
     * matches.
     */
    private String vehicleNo;
    private GoogleMap map;
    /**
     * Null until the first update that finds the vehicle; after that the same marker is animated
     * instead of a new one being added.
     */
    private Marker marker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_map);
        vehicleNo = getIntent().getStringExtra("Vehicle");
        ((TextView) findViewById(R.id.tv_vehicle_map_title)).setText(vehicleNo);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.vehicle_map)).getMapAsync(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Added here and removed in onPause, so the activity is in the shared list only while it
        // is in the foreground.
        EnroutedandMyStandFragment.childFragments.add(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EnroutedandMyStandFragment.childFragments.remove(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The vehicle list may already be filled before the map arrives, so one update runs right
        // away instead of waiting for the next change.
        updateAdapters(false);
    }

    @Override
    public void updateAdapters(boolean showProgress) {
        Vehicle vehicle = null;
        // Scans the whole list; if two entries share the number, the last one wins.
        for (Vehicle listed : Common.vehicleListToDisplay)
            if (listed.getVehicleNo().equals(vehicleNo)) vehicle = listed;
        // Returns quietly either before the map is ready or while the vehicle is absent from the
        // list; a later call retries.
        if (map == null || vehicle == null) return;
        LatLng position = new LatLng(vehicle.getVehLatitude(), vehicle.getVehLongitude());
        if (marker == null) {
            marker = map.addMarker(new MarkerOptions().position(position)
                    .rotation(EnrouteMapFragment.bearing(vehicle)).title(vehicleNo));
            // The first placement centres and zooms on the vehicle.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, VEHICLE_ZOOM));
        } else {
            EnrouteMapFragment.moveMarker(marker, position, EnrouteMapFragment.bearing(vehicle));
            // Later updates only recentre at the current zoom, jumping to the end point while the
            // marker itself animates there.
            map.moveCamera(CameraUpdateFactory.newLatLng(position));
        }
    }

    /**
     * Required by the callback interface; the ETA has no use on this screen.
     */
    @Override
    public void etaCalculated() {
    }
}
