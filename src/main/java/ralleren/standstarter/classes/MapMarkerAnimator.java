/*
 * Moves and turns a map marker on each animation frame, reading the animated value as a double
 * array of latitude, longitude and rotation in degrees.
 */
package ralleren.standstarter.classes;

import android.animation.ValueAnimator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapMarkerAnimator implements ValueAnimator.AnimatorUpdateListener {

    Marker marker;

    public MapMarkerAnimator(Marker marker) {
        this.marker = marker;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        double[] value = (double[]) animation.getAnimatedValue();
        marker.setPosition(new LatLng(value[0], value[1]));
        marker.setRotation((float) value[2]);
    }
}
