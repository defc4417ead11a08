/*
 * Stand-in for the Google Maps renderer. play-services-maps only hands the map over from the
 * Google Play services app, which no machine here has, so this is built in its place: a plain
 * view stands for the map, which keeps only its camera; each marker it hands back keeps its own
 * position, rotation and title, so that the app's code runs.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    /** Negative when the update keeps the zoom. */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
