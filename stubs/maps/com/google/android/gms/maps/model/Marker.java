/*
 * Stand-in for the Google Maps renderer. play-services-maps only hands the map over from the
 * Google Play services app, which no machine here has, so this is built in its place: a plain
 * view stands for the map, which keeps only its camera; each marker it hands back keeps its own
 * position, rotation and title, so that the app's code runs.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    private final String title;
    private float rotation;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        rotation = options.rotation;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public String getTitle() {
        return title;
    }

    /** Nothing is drawn, so there is nothing to take off the map. */
    public void remove() {
    }
}
