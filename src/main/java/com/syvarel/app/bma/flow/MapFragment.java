/*
 * Shows a Google map of the service's points. onCreate requests the map. onMapReady keeps the map,
 * centres it on CctvConstant's default coordinates at zoom 12, and starts PinTask. PinTask fetches
 * the camera, news and event lists one after another on a background thread into one list, then
 * adds one marker per item on the main thread.
 */
package com.syvarel.app.bma.flow;

import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.syvarel.app.bma.connector.SoapConnector;
import com.syvarel.app.bma.model.Cctv;
import com.syvarel.app.bma.utils.CctvConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * The map page: the cameras, news and events of the service as pins.
 */
public class MapFragment extends SupportMapFragment implements OnMapReadyCallback {

    /**
     * This is set in onMapReady before PinTask starts, so it is already set when onPostExecute
     * adds markers.
     */
    private GoogleMap map;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(CctvConstant.DEFAULT_LATITUDE, CctvConstant.DEFAULT_LONGITUDE), 12f));
        new PinTask().execute(SoapConnector.CCTV_TYPE_CCTV, SoapConnector.CCTV_TYPE_NEWS, SoapConnector.CCTV_TYPE_EVENT);
    }

    private class PinTask extends AsyncTask<Integer, Void, List<Cctv>> {
        @Override
        protected List<Cctv> doInBackground(Integer... types) {
            List<Cctv> pins = new ArrayList<Cctv>();
            for (int type : types) {
                // The types are loaded in the order they are passed in, so the markers come as
                // cameras, then news, then events, and their count is the sum of the three lists.
                pins.addAll(SoapConnector.listCctv(type));
            }
            return pins;
        }

        @Override
        protected void onPostExecute(List<Cctv> pins) {
            // Cameras are titled by their location, news and events by their headline.
            for (Cctv pin : pins) {
                map.addMarker(new MarkerOptions()
                        .position(new LatLng(pin.getLatitude(), pin.getLongitude()))
                        .title(pin.getLocation() != null ? pin.getLocation() : pin.getHeadline()));
            }
        }
    }
}
