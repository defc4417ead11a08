/*
 * Stand-in for the Google Maps renderer. play-services-maps only hands the map over from the
 * Google Play services app, which no machine here has, so this is built in its place: a plain
 * view stands for the map, which keeps only its camera; each marker it hands back keeps its own
 * position, rotation and title, so that the app's code runs.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A map pans under the finger in every direction, so it takes the touches and the
        // horizontal swipes from its parents.
        FrameLayout view = new FrameLayout(inflater.getContext()) {
            @Override
            public boolean canScrollHorizontally(int direction) {
                return true;
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return true;
            }
        };
        view.setBackgroundColor(Color.rgb(0xE8, 0xEC, 0xD8));
        return view;
    }

    /** Hands the map over on the main thread, as the renderer does once it is ready. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
