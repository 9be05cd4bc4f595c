/*
 * Shows a list of events fetched from a SOAP service for one event type, and lets a signed-in user
 * compose and submit a new event. The screen is a set of sibling panels (list, add form, type
 * picker, area picker, map, review, result) that click handlers switch by toggling visibility. The
 * form state lives in fields shared by those handlers, onActivityResult, onMapReady and
 * EventCreateTask: eventType, roadId, latitude, longitude, photoBitmap and photoUri. ListTask
 * loads the rows, and one GetThumbnailTask per row fetches that row's image. Picking a type in the
 * top bar replaces this fragment with a fresh instance rather than refiltering in place.
 */
package com.syvarel.app.bma.flow;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.FileProvider;

import com.syvarel.app.bma.R;
import com.syvarel.app.bma.app.CctvFragment;
import com.syvarel.app.bma.connector.SoapConnector;
import com.syvarel.app.bma.model.Area;
import com.syvarel.app.bma.model.Event;
import com.syvarel.app.bma.model.Type;
import com.syvarel.app.bma.utils.CctvConstant;
import com.syvarel.app.bma.utils.ConnectionHelper;
import com.syvarel.app.bma.utils.ImageHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EventListFragment extends CctvFragment implements OnMapReadyCallback {
    /**
     * Request codes let onActivityResult tell a camera result from a gallery result; any other
     * code, or a result other than RESULT_OK, leaves the photo state untouched.
     */
    private static final int REQ_CAMERA = 98;
    private static final int REQ_GALLERY = 99;
    /**
     * IMAGE_SIZE is the size argument given to ImageHelper for the photo that is shown and sent;
     * THUMBNAIL_SIZE is the one given for list-row thumbnails.
     */
    private static final int IMAGE_SIZE = 500;
    private static final int THUMBNAIL_SIZE = 150;
    /**
     * Holds the replacement fragment that EventTypeOnClickListener creates and commits.
     */
    private EventListFragment eventListFragment;
    private int page;
    private boolean isEng;
    private LinearLayout etypeLayout,typeLayout;
    private LinearLayout eventsLayout, areasLayout;
    private View view,areaListLayout,typeListLayout,listLayout, addLayout,reviewLayout, resultLayout, geoLayout, listView, dataNotFoundView;
    private ImageView iconType;
    private ImageView mediaBtn, geoBtn, areaBtn,thumbnailView,resultIconView,imageView;
    private HorizontalScrollView HScrollView;
    private TextView eventTypeView, latEditView, lngEditView, areaEditView,titleView,detailView,referView,areaView,typeView, latSelectView, lngSelectView, resultTextView,latitudeView,longitudeView;
    private EditText titleEditView,detailEditView,referEditView;
    private View homeBtn, backBtn,backFormBtn, backGeoBtn, saveGeoBtn;

    private GoogleMap map;
    private MapFragment mapFragment;

    /**
     * Id of the chosen form type as text, "" until a picker row is clicked; EventCreateTask parses
     * it with Integer.parseInt, and review only passes once the type label differs from the
     * default, which happens only through a picker click that also sets this field.
     */
    private String eventType = "";
    /**
     * "0" matches the id of the synthetic default area entry added at the top of the area picker.
     */
    private String roadId = "0";

    /**
     * Committed form coordinates, starting at the CctvConstant defaults; onMapReady centres on
     * them, GeoSelectOnClickListener copies them into the map panel, and saveGeoBtn or the device
     * location overwrite them.
     */
    private double latitude = CctvConstant.DEFAULT_LATITUDE;
    private double longitude = CctvConstant.DEFAULT_LONGITUDE;


    /**
     * Marker options for the single marker kept on the map; every place that rebuilds it also
     * clears the map first, except onMapReady, which runs on an empty map.
     */
    private MarkerOptions currentMarker;

    /**
     * Scaled photo for the new event; null means no photo, and the review button refuses to
     * continue in that case.
     */
    private Bitmap photoBitmap;
    private int[] eventImages = {
            R.drawable.ic_event_all,
            R.drawable.ic_event_hit,
            R.drawable.ic_event_mob,
            R.drawable.ic_event_fix,
            R.drawable.ic_event_road,
            R.drawable.ic_event_traffic,
            R.drawable.ic_event_construct,
            R.drawable.ic_event_repair,
            R.drawable.ic_event_fire,
            R.drawable.ic_event_rain,
    };
    private int[] eventSelectedImages = {
            R.drawable.ic_event_all_selected,
            R.drawable.ic_event_hit_selected,
            R.drawable.ic_event_mob_selected,
            R.drawable.ic_event_fix_selected,
            R.drawable.ic_event_road_selected,
            R.drawable.ic_event_traffic_selected,
            R.drawable.ic_event_construct_selected,
            R.drawable.ic_event_repair_selected,
            R.drawable.ic_event_fire_selected,
            R.drawable.ic_event_rain_selected,
    };
    private String[] eventTypeValues;
    /**
     * File URI of the camera target, set before the camera starts and read back in
     * onActivityResult.
     */
    private Uri photoUri;

    /**
     * Android recreates fragments through the public no-argument constructor, so it must stay.
     */
    public EventListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // Every view lookup below must run before any handler is wired, because the handlers and
        // the async tasks read these fields directly.
        view = inflater.inflate(R.layout.event_list, viewGroup, false);
        areaListLayout=view.findViewById(R.id.area_list_layout);
        typeListLayout=view.findViewById(R.id.type_list_layout);
        listLayout = view.findViewById(R.id.list_layout);
        addLayout = view.findViewById(R.id.add_layout);
        reviewLayout = view.findViewById(R.id.review_layout);
        resultLayout = view.findViewById(R.id.result_layout);
        geoLayout = view.findViewById(R.id.geo_layout);
        listView = view.findViewById(R.id.list_view);
        dataNotFoundView = view.findViewById(R.id.data_not_found);

        eventsLayout = view.findViewById(R.id.events_layout);
        areasLayout = view.findViewById(R.id.areas_layout);
        typeLayout = view.findViewById(R.id.list_menu);
        etypeLayout = view.findViewById(R.id.types_layout);
        HScrollView = view.findViewById(R.id.event_type);
        eventTypeView = view.findViewById(R.id.event_type_btn);
        mediaBtn = view.findViewById(R.id.image_btn);
        geoBtn = view.findViewById(R.id.geo_btn);
        areaBtn = view.findViewById(R.id.area_btn);
        titleEditView = view.findViewById(R.id.title_edit);
        detailEditView = view.findViewById(R.id.detail_edit);
        referEditView = view.findViewById(R.id.refer_edit);
        latEditView = view.findViewById(R.id.latitude_edit);
        lngEditView = view.findViewById(R.id.longitude_edit);
        areaEditView = view.findViewById(R.id.area_edit);

        latSelectView = view.findViewById(R.id.latitude_select);
        lngSelectView = view.findViewById(R.id.longitude_select);

        titleView =  view.findViewById(R.id.title);
        detailView = view.findViewById(R.id.detail);
        referView = view.findViewById(R.id.refer);
        areaView = view.findViewById(R.id.area);
        typeView = view.findViewById(R.id.type);
        latitudeView = view.findViewById(R.id.latitude);
        longitudeView = view.findViewById(R.id.longitude);
        imageView =  view.findViewById(R.id.image);
        thumbnailView = view.findViewById(R.id.thumbnail);

        resultIconView = view.findViewById(R.id.result_icon);
        resultTextView = view.findViewById(R.id.result_text);

        homeBtn = view.findViewById(R.id.home_btn);
        backBtn = view.findViewById(R.id.back_btn);
        backFormBtn = view.findViewById(R.id.back_form_btn);
        backGeoBtn = view.findViewById(R.id.back_geo_btn);
        saveGeoBtn = view.findViewById(R.id.save_geo_btn);
        eventTypeValues = getResources().getStringArray(R.array.event_type_value);

        // The map is hosted in a child SupportMapFragment; getMapAsync later calls onMapReady on
        // this fragment, and until then map stays null.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.map_layout, mapFragment);
        fragmentTransaction.commit();

        mapFragment.getMapAsync(this);


        // Builds the top type bar with one item per type; the item whose id equals the activity's
        // current event type loads its menu image, and the rest load their pin. The child order in
        // typeLayout follows the types list, and ListTask later uses that order to scroll.
        List<Type> types = getApp().getEventTypes();
        isEng = getApp().getLocale() == Locale.ENGLISH;
        String eventsNames[] = new String[types.size()];
        String typeIds[] = new String[types.size()];
        int i = 0;
        for(Type type : types){

            View view = getActivity().getLayoutInflater().inflate(R.layout.type_item, null, true);
            ImageView btnView = view.findViewById(R.id.type_btn);
            eventsNames[i] = isEng ? type.getTypeNameEn() : type.getTypeName();
            typeIds[i] = type.getId();
            // Type ids are parsed as integers here, so a non-numeric id throws
            // NumberFormatException while the view is built.
            if(getCctvActivity().getEventType()==Integer.parseInt(type.getId())){
                Glide.with(getActivity())
                        .load(isEng ? type.getTypeMenuEn() : type.getTypeMenu())
                        .error(R.drawable.ic_event_all_selected)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(false)
                        .into(btnView);
            }
            else {
                Glide.with(getActivity())
                        .load(type.getPin())
                        .error(R.drawable.ic_event_all)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(false)
                        .into(btnView);
            }
            typeLayout.addView(view);
            i++;
            // Each bar item gets its own listener that carries the type id.
            view.setOnClickListener(new EventTypeOnClickListener(type.getId()));

        }

        // Loads the list for the activity's current type; tapping the not-found view repeats the
        // same request.
        new ListTask().execute(String.valueOf(getCctvActivity().getEventType()));

        dataNotFoundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ListTask().execute(String.valueOf(getCctvActivity().getEventType()));
            }
        });

        // When getCurrentUser() returns null, the add button is hidden and none of the form, review
        // or geo handlers are wired, so only browsing is possible.
        if (getApp().getCurrentUser() == null) {
            view.findViewById(R.id.add_btn).setVisibility(View.GONE);
        }
        else {
            geoLayout.setVisibility(View.VISIBLE);

            // The add button opens the form on a clean slate, so an earlier unsent draft is
            // dropped.
            view.findViewById(R.id.add_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resets the form for a new event: no type, road id "0" (the same id as the
                    // default area entry), empty text fields and no photo. latitude and longitude
                    // take the device location when there is one, else keep their previous values.
                    eventType = "";
                    roadId = "0";
                    titleEditView.setText("");
                    detailEditView.setText("");
                    referEditView.setText("");
                    latEditView.setText("");
                    lngEditView.setText("");
                    latSelectView.setText("");
                    lngSelectView.setText("");
                    areaEditView.setText(R.string.lbl_default_area);
                    eventTypeView.setText(R.string.lbl_default_type);
                    thumbnailView.setImageResource(R.drawable.no_avatar);
                    photoBitmap = null;

                    mediaBtn.setImageResource(R.drawable.ic_add_image_empty);
                    geoBtn.setImageResource(R.drawable.ic_add_geo_empty);

                    Location l = getCctvActivity().getLocation();

                    if(l != null) {
                        latitude = l.getLatitude();
                        longitude = l.getLongitude();
                        latSelectView.setText(String.valueOf(l.getLatitude()));
                        lngSelectView.setText(String.valueOf(l.getLongitude()));
                        latEditView.setText(String.valueOf(l.getLatitude()));
                        lngEditView.setText(String.valueOf(l.getLongitude()));

                        geoBtn.setImageResource(R.drawable.ic_add_geo);
                    }

                    listLayout.setVisibility(View.GONE);
                    addLayout.setVisibility(View.VISIBLE);
                }
            });

            // Three separate views open the map panel, each with its own listener instance of the
            // same behaviour.
            geoBtn.setOnClickListener(new GeoSelectOnClickListener());
            latEditView.setOnClickListener(new GeoSelectOnClickListener());
            lngEditView.setOnClickListener(new GeoSelectOnClickListener());

            view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listLayout.setVisibility(View.VISIBLE);
                    addLayout.setVisibility(View.GONE);
                }
            });
            eventTypeView.setOnClickListener(new TypeSelectOnClickListener());
            mediaBtn.setOnClickListener(new MediaSelectOnClickListener());
            thumbnailView.setOnClickListener(new MediaSelectOnClickListener());

            areaBtn.setOnClickListener(new AreaSelectOnClickListener());
            areaEditView.setOnClickListener(new AreaSelectOnClickListener());

            // Checks the fields in a fixed order (title, detail, reference, type, photo, then both
            // coordinate fields) and stops at the first failure. The type check compares the label
            // text against the default label, not the eventType field. The coordinate fields are
            // filled only by the device location on add or by saveGeoBtn.
            view.findViewById(R.id.review_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (titleEditView.getText().toString().isEmpty()) {
                        titleEditView.requestFocus();
                        Toast.makeText(getActivity(), R.string.dialog_validate_title, Toast.LENGTH_LONG).show();
                    }
                    else if (detailEditView.getText().toString().isEmpty()) {
                        detailEditView.requestFocus();
                        Toast.makeText(getActivity(), R.string.dialog_validate_detail, Toast.LENGTH_LONG).show();
                    }
                    else if (referEditView.getText().toString().isEmpty()) {
                        referEditView.requestFocus();
                        Toast.makeText(getActivity(), R.string.dialog_validate_reference, Toast.LENGTH_LONG).show();
                    }
                    else if (eventTypeView.getText().equals(getString(R.string.lbl_default_type))) {
                        Toast.makeText(getActivity(), R.string.dialog_validate_event, Toast.LENGTH_LONG).show();
                    }
                    else if (photoBitmap == null) {
                        Toast.makeText(getActivity(), R.string.dialog_validate_photo, Toast.LENGTH_LONG).show();
                    }
                    else if(!latEditView.getText().toString().isEmpty() && !lngEditView.getText().toString().isEmpty()){

                        addLayout.setVisibility(View.GONE);
                        reviewLayout.setVisibility(View.VISIBLE);

                        titleView.setText(titleEditView.getText().toString());
                        detailView.setText(detailEditView.getText().toString());
                        referView.setText(referEditView.getText().toString());

                        areaView.setText(areaEditView.getText().toString());

                        typeView.setText(eventTypeView.getText().toString());
                        // The review shows the latitude and longitude fields, which the device
                        // location or the save button in the geo layout writes, and
                        // EventCreateTask sends the same values.
                        latitudeView.setText(String.valueOf(latitude));
                        longitudeView.setText(String.valueOf(longitude));
                        imageView.setImageBitmap(photoBitmap);
                    }else{
                        Toast.makeText(getActivity(), "Please select location", Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Submission reads the current form and field state on a background thread, so it
            // relies on review having passed with the same values.
            view.findViewById(R.id.submit_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new EventCreateTask().execute();
                }
            });

            // Shown only after a successful create; returns to the list and reloads it so the new
            // event can appear.
            homeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resultLayout.setVisibility(View.GONE);
                    listLayout.setVisibility(View.VISIBLE);

                    new ListTask().execute(String.valueOf(getCctvActivity().getEventType()));
                }
            });

            // Shown only after a failed create; returns to the form with all inputs still filled
            // so the user can retry.
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resultLayout.setVisibility(View.GONE);
                    addLayout.setVisibility(View.VISIBLE);
                }
            });

            backFormBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reviewLayout.setVisibility(View.GONE);
                    addLayout.setVisibility(View.VISIBLE);
                }
            });

            // Leaves latitude and longitude unchanged; any map taps are discarded because
            // GeoSelectOnClickListener refills the select views from the committed values the next
            // time the panel opens.
            backGeoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    geoLayout.setVisibility(View.GONE);
                    addLayout.setVisibility(View.VISIBLE);
                }
            });

            // Commits the map choice by parsing the two select views, which
            // GeoSelectOnClickListener or a map tap fill with numbers; an empty text would make
            // Double.parseDouble throw.
            saveGeoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    geoBtn.setImageResource(R.drawable.ic_add_geo);
                    geoLayout.setVisibility(View.GONE);
                    addLayout.setVisibility(View.VISIBLE);

                    latitude = Double.parseDouble(latSelectView.getText().toString());
                    longitude = Double.parseDouble(lngSelectView.getText().toString());

                    latEditView.setText(String.valueOf(latitude));
                    lngEditView.setText(String.valueOf(longitude));
                }
            });
            // The picker list starts with a synthetic area whose id is "0" and whose label is the
            // default area text, followed by the app's areas in their given order.
            List<Area> areas = new ArrayList<>();
            final Area a = new Area();
            a.setId("0");
            a.setName(getString(R.string.lbl_default_area));
            areas.add(a);
            areas.addAll(getApp().getAreas());

            int j = 0;
            for (final Area area : areas){
                View view = getActivity().getLayoutInflater().inflate(R.layout.area_item, areasLayout, false);
                TextView titleView = view.findViewById(R.id.title);
                titleView.setText(isEng ? area.getNameEn() : area.getName());
                // Odd positions get a grey background, so the default entry at index 0 keeps the
                // layout's own background and the first real area at index 1 is grey.
                if(j%2 != 0){
                    view.setBackgroundResource(R.color.grey);
                }
                j++;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Storing the area id in roadId is what EventCreateTask sends; the label
                        // and the filled icon only show the user that an area was chosen.
                        roadId = area.getId();
                        areaEditView.setText(isEng ? area.getNameEn() : area.getName());

                        addLayout.setVisibility(View.VISIBLE);
                        areaListLayout.setVisibility(View.GONE);
                        areaBtn.setImageResource(R.drawable.ic_add_road);
                    }
                });
                areasLayout.addView(view);

            }
        }
        // Fills the form's type picker, skipping the type whose id is 0; k counts only the added
        // rows, so the grey striping stays regular even when a type is skipped.
        int k = 0;
        for(final Type type : getApp().getEventTypes()){
            if(Integer.parseInt(type.getId())!=0) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.event_type_item, etypeLayout, false);
                TextView titleView = view.findViewById(R.id.title);
                ImageView iconView = view.findViewById(R.id.icon);
                titleView.setText(isEng ? type.getTypeNameEn() : type.getTypeName());
                Glide.with(getActivity())
                        .load(type.getPin())
                        .error(R.drawable.ic_event_all)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .skipMemoryCache(false)
                        .into(iconView);
                if(k%2 != 0){
                    view.setBackgroundResource(R.color.grey);
                }
                k++;


                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        eventTypeView.setText(isEng ? type.getTypeNameEn() : type.getTypeName());

                        // Setting the id and the label together keeps the review's label check and
                        // the id sent by EventCreateTask in step.
                        eventType = type.getId();

                        addLayout.setVisibility(View.VISIBLE);
                        typeListLayout.setVisibility(View.GONE);
                    }
                });
                etypeLayout.addView(view);

            }
        }


        return view;
    }

    /**
     * Creates an empty, uniquely named JPEG file in the public Pictures directory for the camera
     * to write into. createTempFile adds its own random part between the timestamp prefix and
     * ".jpg", so two calls in the same second still get distinct files. An IOException propagates
     * to the caller.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQ_CAMERA) {
                try {
                    // If getBitmap throws, photoBitmap is cleared and the null check below decides
                    // the thumbnail.
                    photoBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), photoUri);
                    mediaBtn.setImageResource(R.drawable.ic_add_image);
                }
                catch (Exception e) {
                    photoBitmap = null;
                    e.printStackTrace();
                }
                if (photoBitmap != null) {
                    photoBitmap = ImageHelper.scaleRotateBitmap(photoBitmap, IMAGE_SIZE, photoUri.getPath());
                    thumbnailView.setImageBitmap(photoBitmap);
                }
                else {
                    thumbnailView.setImageResource(R.drawable.no_avatar);
                }
            }
            else if (requestCode == REQ_GALLERY) {
                // If reading the gallery image throws, photoBitmap is not cleared, so a photo
                // chosen earlier stays and is shown again.
                try {
                    photoBitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
                    mediaBtn.setImageResource(R.drawable.ic_add_image);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                if (photoBitmap != null) {
                    photoBitmap = ImageHelper.scaleBitmap(photoBitmap, IMAGE_SIZE);
                    thumbnailView.setImageBitmap(photoBitmap);
                }
                else {
                    thumbnailView.setImageResource(R.drawable.no_avatar);
                }
            }
        }
        // super is always called, so results for request codes not handled here still reach the
        // base class.
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * These getters return the panel views found in onCreateView and are null before it has run.
     */
    public View getListLayout() {
        return listLayout;
    }

    public View getAddLayout() {
        return addLayout;
    }

    public View getReviewLayout() {
        return reviewLayout;
    }

    public LinearLayout getEventsLayout() {
        return eventsLayout;
    }
    public View getAreaListLayout() {
        return areaListLayout;
    }
    public View getTypeListLayout() {
        return typeListLayout;
    }
    /**
     * Places the marker at the committed coordinates with zoom 15. A map tap only updates the
     * select views and moves the single marker; nothing is committed until saveGeoBtn reads the
     * select views.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        currentMarker = new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker))
                .draggable(false);

        map = googleMap;
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15f));
        map.addMarker(currentMarker);

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                latSelectView.setText(String.valueOf(latLng.latitude));
                lngSelectView.setText(String.valueOf(latLng.longitude));

                currentMarker = new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker))
                        .draggable(false);

                // Clearing before adding keeps exactly one marker on the map.
                map.clear();
                map.addMarker(currentMarker);
                map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
            }
        });
    }

    /**
     * Opens the type picker in place of the form; a picker row click brings the form back.
     */
    private class TypeSelectOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            addLayout.setVisibility(View.GONE);
            geoLayout.setVisibility(View.GONE);
            typeListLayout.setVisibility(View.VISIBLE);

        }
    }
    /**
     * Offers a two-entry dialog. The order of the adapter entries decides the index, so index 0
     * starts the camera and any other index opens the gallery.
     */
    private class MediaSelectOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
            arrayAdapter.add("Take photo");
            arrayAdapter.add("Choose photo");

            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        try {
                            File file = createImageFile();

                            // photoUri is kept in a field because the camera result carries no
                            // data. onActivityResult reads the picture back from this file, which
                            // the camera writes through a content URI.
                            photoUri = Uri.fromFile(file);

                            // The camera app writes through a FileProvider content URI, whose
                            // authority must match the provider declared with the package name
                            // plus ".fileprovider"; the flag grants it write access to that URI.
                            photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file));
                            photoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            startActivityForResult(photoIntent, REQ_CAMERA);
                        }
                        catch (Exception ex) {

                        }
                    }
                    else {
                        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                        // The gallery is started only when some activity can handle ACTION_PICK;
                        // otherwise the tap does nothing.
                        if (galleryIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            galleryIntent.setType("image/*");
                            startActivityForResult(galleryIntent, REQ_GALLERY);
                        }
                    }
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
    /**
     * Opens the map panel and resets the select views and marker to the committed coordinates.
     */
    private class GeoSelectOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            addLayout.setVisibility(View.GONE);
            geoLayout.setVisibility(View.VISIBLE);

            latSelectView.setText(String.valueOf(latitude));
            lngSelectView.setText(String.valueOf(longitude));

            currentMarker = new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker))
                    .draggable(false);

            // Before onMapReady the map is null; onMapReady then shows the same place.
            if (map != null) {
                map.clear();
                map.addMarker(currentMarker);
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15f));
            }
        }
    }
    /**
     * Replaces the whole fragment with a new instance and adds the change to the back stack.
     * commit() runs later, so the new fragment's onCreateView sees the event type set on the
     * activity just after it, and loads its own list for that type.
     */
    private class EventTypeOnClickListener implements View.OnClickListener {
        private String type;
        public EventTypeOnClickListener(String type) {
            super();
            this.type = type;
        }
        @Override
        public void onClick(View v) {
            EventListFragment.this.eventListFragment= new EventListFragment();

            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_fragment, eventListFragment);
            transaction.addToBackStack(null);
            transaction.commit();
            getCctvActivity().setEventType(Integer.parseInt(type));
            // This list request runs on the old instance, which is being replaced at the same
            // time.
            new ListTask().execute(type);
        }
    }
    private class AreaSelectOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            addLayout.setVisibility(View.GONE);
            geoLayout.setVisibility(View.GONE);
            areaListLayout.setVisibility(View.VISIBLE);


        }
    }
    /**
     * Takes the type id as text in params[0], fetches the events off the main thread, then
     * rebuilds the rows on the main thread behind a progress dialog.
     */
    private class ListTask extends AsyncTask<String, Void, List<Event>> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(getActivity(), "", "Get information...");
        }
        @Override
        protected List<Event> doInBackground(String... params) {
            return SoapConnector.listEvents(params[0]);

        }

        @Override
        protected void onPostExecute(List<Event> events) {
            int eventType = getCctvActivity().getEventType();
            int scrollPos = 0;
            // Maps the event type to a child of the type bar: below 9 the index equals the type,
            // otherwise it is the type minus 2. For example, type 3 scrolls to child 3 and type 10
            // to child 8.
            if(eventType<9){
                scrollPos = EventListFragment.this.typeLayout.getChildAt(eventType).getLeft();
            }else{
                scrollPos = EventListFragment.this.typeLayout.getChildAt(eventType-2).getLeft();
            }
            HScrollView.scrollTo(scrollPos, 0);
            dialog.dismiss();
            // Clearing first makes each reload replace the rows instead of appending to them.
            eventsLayout.removeAllViews();

            if (!events.isEmpty()) {
                listView.setVisibility(View.VISIBLE);
                dataNotFoundView.setVisibility(View.GONE);

                int i = 0;
                for(final Event event : events) {
                    View view = getActivity().getLayoutInflater().inflate(R.layout.info_item, null, false);
                    TextView titleView = view.findViewById(R.id.title);
                    TextView descriptionView = view.findViewById(R.id.description);
                    ImageView thumbnailView = view.findViewById(R.id.thumbnail);

                    // Headlines longer than 50 characters are cut to 50 plus "...", so a
                    // 60-character headline shows its first 50; details use the same rule at 100
                    // characters.
                    if (event.getHeadline().length() > 50) {
                        titleView.setText(event.getHeadline().substring(0, 50) +"...");
                    }
                    else {
                        titleView.setText(event.getHeadline());
                    }

                    if (event.getDetail().length() > 100) {
                        descriptionView.setText(event.getDetail().substring(0, 100) +"...");
                    }
                    else {
                        descriptionView.setText(event.getDetail());
                    }

                    // Rows alternate white and grey, starting with white at index 0.
                    if (i % 2 == 0) {
                        view.setBackgroundResource(R.color.white);
                    }
                    else {

                        view.setBackgroundResource(R.color.grey);
                    }

                    i++;

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opening the detail is left to the activity, keyed by the event id.
                            getCctvActivity().openEventDetail(event.getId());
                        }
                    });

                    // Uses the thread pool executor so the thumbnails download in parallel instead
                    // of queuing on AsyncTask's default serial executor; the URL text and the
                    // target ImageView travel as untyped params.
                    new GetThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, event.getImagePath(), thumbnailView);

                    eventsLayout.addView(view);
                }
            }
            else {
                listView.setVisibility(View.GONE);
                dataNotFoundView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Downloads one image over HttpURLConnection from a URL built by ConnectionHelper and decodes
     * it. On IOException, or when decoding yields null, the row keeps its layout image; the
     * connection is disconnected in every case.
     */
    private class GetThumbnailTask extends AsyncTask<Object, Void, Bitmap> {
        private ImageView imageView;
        @Override
        protected Bitmap doInBackground(Object... params) {
            // The target view is stored in a field so onPostExecute can set the scaled bitmap on
            // it.
            imageView = (ImageView) params[1];

            HttpURLConnection connection = null;
            try {
                URL url = ConnectionHelper.encodeUrlWithThaiChar((String) params[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();

                InputStream input = connection.getInputStream();
                return BitmapFactory.decodeStream(input);
            }
            catch (IOException e) {
                return null;
            }
            finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                imageView.setImageBitmap(ImageHelper.scaleBitmap(bitmap, THUMBNAIL_SIZE));
            }
        }
    }
    /**
     * Builds an Event from the form fields and the shared state, sends it with the current user,
     * and then switches from the review panel to the result panel.
     */
    private class EventCreateTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = ProgressDialog.show(getActivity(), "Creating event", "Sending event information...");
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The event is given a window from now to exactly one day later; for example, started
            // at 10:00 it stops at 10:00 the next day.
            Calendar start = Calendar.getInstance();
            Calendar stop = Calendar.getInstance();
            stop.add(Calendar.DATE, 1);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG at quality 80. Base64.DEFAULT breaks the output into lines.
            photoBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            String encoded = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
            Event event = new Event();
            event.setType(Integer.parseInt(eventType));
            event.setRoadId(roadId);
            event.setHeadline(titleEditView.getText().toString());
            event.setDetail(detailEditView.getText().toString());
            event.setRefer(referEditView.getText().toString());
            event.setCreateEventPhoto(encoded);
            event.setLatitude(latitude);
            event.setLongitude(longitude);
            event.setDateStart(start.getTime());
            event.setDateStop(stop.getTime());

            try {
                stream.close();
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
            }


            // The result may be null, which onPostExecute treats the same as false.
            return SoapConnector.createEvent(event, getApp().getCurrentUser());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Whatever the outcome, the review panel is hidden and the result panel shown; only
            // the icon, the text and which of home or back is offered differ.
            dialog.dismiss();
            reviewLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);
            if (result != null && result) {
                resultIconView.setImageResource(R.drawable.ic_correct);
                resultTextView.setText(R.string.lbl_event_create_succeed);
                homeBtn.setVisibility(View.VISIBLE);
                backBtn.setVisibility(View.GONE);
            }
            else {
                resultIconView.setImageResource(R.drawable.ic_error);
                resultTextView.setText(R.string.lbl_event_create_failed);
                homeBtn.setVisibility(View.GONE);
                backBtn.setVisibility(View.VISIBLE);
            }
        }
    }
}
