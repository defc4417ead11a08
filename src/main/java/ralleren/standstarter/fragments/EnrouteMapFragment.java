/*
 * Draws the stand and the en-route vehicles on the Enroute tab's map. onViewCreated requests the
 * map from the child map fragment. onMapReady stores it, adds the stand marker from
 * Common.employee and runs a first sync. enrouteNotifyDataSetChanged brings the marker map in step
 * with Common.enroutedVehicles, keyed by service id. It adds a marker for each new vehicle,
 * animates the existing ones and removes those no longer listed. bearing and moveMarker are static
 * so that VehicleMapActivity can use the same heading parsing and animation.
 */
package ralleren.standstarter.fragments;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ralleren.standstarter.R;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.classes.DoubleArrayEvaluator;
import ralleren.standstarter.classes.MapMarkerAnimator;
import ralleren.standstarter.models.Vehicle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The Enroute tab's map: the stand, and a marker for each en-route vehicle that moves and turns
 * with it as the list updates.
 */
public class EnrouteMapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Zoom used once, when the camera is first centred on the stand.
     */
    static final float STAND_ZOOM = 14;
    /**
     * The length of each marker animation; an update arriving sooner starts a second animator on
     * the same marker.
     */
    static final long MOVE_MILLIS = 1000;

    /**
     * Null until onMapReady, and enrouteNotifyDataSetChanged returns early while it is null.
     */
    private GoogleMap map;
    /** The marker of each en-route vehicle, by service id. */
    final Map<Integer, Marker> markers = new HashMap<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_enroute_map, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.enroute_map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Without a logged-in employee there is no stand to show, and the camera stays where the
        // map starts.
        if (Common.employee != null) {
            LatLng stand = new LatLng(Common.employee.getStandLatitude(), Common.employee.getStandLongitude());
            map.addMarker(new MarkerOptions().position(stand).title(Common.employee.getStandName()));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(stand, STAND_ZOOM));
        }
        // Vehicles loaded before the map was ready are drawn now instead of waiting for the next
        // list change.
        enrouteNotifyDataSetChanged(false);
    }

    /** Adds the vehicles that came, moves those that moved and drops those that left. */
    public void enrouteNotifyDataSetChanged(boolean showProgress) {
        if (map == null) return;
        // Collects the service ids in this round, so that the second loop can tell which markers
        // belong to vehicles that have left.
        Set<Integer> listed = new HashSet<>();
        for (Vehicle vehicle : Common.enroutedVehicles) {
            listed.add(vehicle.getServiceID());
            LatLng position = new LatLng(vehicle.getVehLatitude(), vehicle.getVehLongitude());
            Marker marker = markers.get(vehicle.getServiceID());
            // A vehicle seen for the first time gets a marker already at its position and heading,
            // without animation.
            if (marker == null) {
                markers.put(vehicle.getServiceID(), map.addMarker(new MarkerOptions()
                        .position(position).rotation(bearing(vehicle)).title(vehicle.getVehicleNo())));
            } else {
                moveMarker(marker, position, bearing(vehicle));
            }
        }
        // Removal goes through the iterator so that entries can be dropped while iterating;
        // Marker.remove takes the marker off the map and it.remove drops it from the map of
        // markers.
        for (Iterator<Map.Entry<Integer, Marker>> it = markers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, Marker> entry = it.next();
            if (!listed.contains(entry.getKey())) {
                entry.getValue().remove();
                it.remove();
            }
        }
    }

    /** The vehicle's heading in degrees; the feed gives it as text. */
    public static float bearing(Vehicle vehicle) {
        try {
            // Any text that does not parse, or a null direction, gives a bearing of 0, which is
            // north.
            return Float.parseFloat(vehicle.getDirection());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static void moveMarker(Marker marker, LatLng to, float rotation) {
        LatLng from = marker.getPosition();
        // Latitude, longitude and rotation are animated together as one three-element array,
        // interpolated by DoubleArrayEvaluator from the marker's current state.
        ValueAnimator animator = ValueAnimator.ofObject(new DoubleArrayEvaluator(),
                new double[]{from.latitude, from.longitude, marker.getRotation()},
                new double[]{to.latitude, to.longitude, rotation});
        // MapMarkerAnimator applies each interpolated frame to the marker.
        animator.addUpdateListener(new MapMarkerAnimator(marker));
        animator.setDuration(MOVE_MILLIS);
        animator.start();
    }
}
