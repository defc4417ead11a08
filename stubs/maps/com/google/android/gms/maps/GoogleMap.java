/*
 * Stand-in for the Google Maps renderer. play-services-maps only hands the map over from the
 * Google Play services app, which no machine here has, so this is built in its place: a plain
 * view stands for the map, which keeps only its camera; each marker it hands back keeps its own
 * position, rotation and title, so that the app's code runs.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target, update.zoom < 0 ? camera.zoom : update.zoom);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }
}
