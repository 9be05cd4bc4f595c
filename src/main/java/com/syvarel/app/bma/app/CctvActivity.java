package com.syvarel.app.bma.app;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.fragment.app.FragmentActivity;

import com.syvarel.app.bma.R;
import com.syvarel.app.bma.flow.DetailFragment;

/**
 * Base of the app's activities: the application, the event type that the event list shows, the
 * device's location and the detail screen.
 */
public class CctvActivity extends FragmentActivity {

    private int eventType = 0;

    public CctvApplication getApp() {
        return (CctvApplication) getApplication();
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    /**
     * The device's last known location from any enabled provider, or null when there is none.
     */
    public Location getLocation() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        } catch (SecurityException e) {
            // no location permission: no location
        }
        return null;
    }

    public void openEventDetail(String id) {
        openDetail(DetailFragment.newInstance(id, false));
    }

    public void openNewsDetail(String id) {
        openDetail(DetailFragment.newInstance(id, true));
    }

    private void openDetail(DetailFragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_fragment, fragment)
                .addToBackStack(null)
                .commit();
    }
}
