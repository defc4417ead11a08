/*
 * Stand-in for the Google Maps renderer. play-services-maps only hands the map over from the
 * Google Play services app, which no machine here has, so this is built in its place: a plain
 * view stands for the map, which keeps only its camera; each marker it hands back keeps its own
 * position, rotation and title, so that the app's code runs.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(target, -1);
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(target, zoom);
    }
}
