package ralleren.standstarter.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralleren.standstarter.LoggedInTest;
import ralleren.standstarter.R;
import ralleren.standstarter.activities.MainActivity;
import ralleren.standstarter.activities.VehicleMapActivity;

/** The Enroute tab's map and the map of one vehicle. */
@RunWith(RobolectricTestRunner.class)
public class MapTest extends LoggedInTest {

    static void assertAt(double lat, double lng, LatLng at) {
        assertEquals(lat, at.latitude, 1e-6);
        assertEquals(lng, at.longitude, 1e-6);
    }

    /** Drags a finger leftwards across the pager and tells whether the pager turned the page. */
    boolean swipeTurnsThePage(ViewPager pager) {
        int before = pager.getCurrentItem();
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() * 0.6f, x = pager.getWidth() * 0.9f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 8; step++)
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, x - step * pager.getWidth() * 0.1f, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - pager.getWidth() * 0.8f, y, 0));
        driver.pump();
        boolean turned = pager.getCurrentItem() != before;
        pager.setCurrentItem(before, false);
        driver.pump();
        return turned;
    }

    @Test
    public void theMapTabShowsTheVehiclesComingAndMovesThem() throws Exception {
        ViewPager pager = driver.view(main, R.id.viewpager);
        assertTrue(swipeTurnsThePage(pager));

        driver.click(main, R.id.enrouteMapTab);
        assertTrue(EnrouteFragment.isMapActive);
        EnrouteMapFragment map = EnrouteFragment.enrouteMapFragment;
        assertTrue(map.isVisible());
        assertFalse(EnrouteFragment.enrouteListFragment.isVisible());
        // The map takes the swipes while it shows.
        assertFalse(swipeTurnsThePage(pager));

        assertEquals(2, map.markers.size());
        Marker tx103 = map.markers.get(503);
        assertAt(33.96, -118.40, tx103.getPosition());
        assertEquals(200f, tx103.getRotation(), 0.01f);

        driver.desk("vehicle", "ServiceID", 503, "Lat", 33.9500, "Long", -118.4020, "Direction", "180");
        driver.desk("vehicle", "ServiceID", 504, "Status", "PICKEDUP");
        driver.desk("vehicle", "ServiceID", 506, "Status", "IRTPU", "Stand", "T1");
        driver.await("the next poll", () -> map.markers.containsKey(506));
        driver.advance(EnrouteMapFragment.MOVE_MILLIS);
        assertAt(33.95, -118.402, tx103.getPosition());
        assertEquals(180f, tx103.getRotation(), 0.01f);
        assertFalse(map.markers.containsKey(504));
        assertEquals("TX-106", map.markers.get(506).getTitle());
    }

    @Test
    public void tappingAVehicleOnItsWayOpensItsMap() {
        View row = driver.enrouteRow(main, "TX-103");
        driver.click(row.findViewById(R.id.border));
        VehicleMapActivity vehicleMap = driver.top(VehicleMapActivity.class);
        assertEquals("TX-103", driver.text(vehicleMap, R.id.tv_vehicle_map_title));
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) vehicleMap.getSupportFragmentManager().findFragmentById(R.id.vehicle_map)).getMapAsync(m -> map[0] = m);
        driver.pump();
        assertAt(33.96, -118.40, map[0].getCameraPosition().target);

        // It follows the vehicle as the list updates.
        driver.desk("vehicle", "ServiceID", 503, "Lat", 33.9550, "Long", -118.4010);
        driver.await("the next poll", () -> Math.abs(map[0].getCameraPosition().target.latitude - 33.955) < 1e-6);

        // A vehicle at the stand has no map.
        vehicleMap.finish();
        driver.top(MainActivity.class);
        driver.click(driver.enrouteRow(main, "TX-101").findViewById(R.id.border));
        assertTrue(driver.top() == main);
    }
}
