// Stand-in for Google Maps' SupportMapFragment (Google's maps library lives in Google Play services): a plain view stands for the map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private static final int MAP_COLOUR = 0xFFE8EEDC;

    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private boolean viewReady;
    private float touchX = Float.NaN;
    private float touchY = Float.NaN;

    public SupportMapFragment() {
    }

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    /** Calls back on the main thread once the view exists. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (viewReady) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(map);
                }
            });
        } else {
            pending.add(callback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(MAP_COLOUR);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                    touchX = event.getX();
                    touchY = event.getY();
                }
                return false;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map.click(tapPoint(v));
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewReady = true;
        for (OnMapReadyCallback callback : pending) {
            getMapAsync(callback);
        }
        pending.clear();
    }

    @Override
    public void onDestroyView() {
        viewReady = false;
        super.onDestroyView();
    }

    /**
     * The LatLng under the last recorded touch (then forgotten), or the camera target when there
     * is none: k = 360 / (256 * 2^zoom) degrees per pixel around the view's centre.
     */
    private LatLng tapPoint(View v) {
        CameraPosition camera = map.getCameraPosition();
        if (Float.isNaN(touchX)) {
            return camera.target;
        }
        // One linear scale serves both axes here, unlike Google Maps, whose Mercator projection
        // stretches latitude away from the equator; at zoom 2, k = 360 / 1024, about 0.35 degrees
        // per pixel.
        double k = 360.0 / (256.0 * Math.pow(2, camera.zoom));
        double lat = camera.target.latitude - (touchY - v.getHeight() / 2f) * k;
        double lng = camera.target.longitude + (touchX - v.getWidth() / 2f) * k;
        touchX = Float.NaN;
        touchY = Float.NaN;
        return new LatLng(lat, lng);
    }
}
