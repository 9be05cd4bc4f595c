/*
 * Robolectric tests for the events page that drive it the way a user would: build the landing,
 * wait for its event types and areas, click the event button and build DashboardActivity from the
 * intent that click started. Every test goes through open(), which ends in loaded(); loaded()
 * waits for progress dialogs to close and stores the fragment now in the content container in
 * page. The helpers fill, pickType8, galleryPhoto, tapMap and review all act on that page, so they
 * work only after open(). Results are checked on the views and, for reports, read back through
 * SoapConnector calls made by the test itself.
 */
package com.syvarel.app.bma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvarel.app.bma.app.CctvApplication;
import com.syvarel.app.bma.connector.SoapConnector;
import com.syvarel.app.bma.flow.DashboardActivity;
import com.syvarel.app.bma.flow.EventListFragment;
import com.syvarel.app.bma.flow.MenuActivity;
import com.syvarel.app.bma.model.Event;
import com.syvarel.app.bma.utils.CctvConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.Base64;

/** Jobs 13 (browse) and 14 (report) of the events page, opened from the landing. */
@RunWith(RobolectricTestRunner.class)
public class EventListFragmentTest {

    /**
     * The test expects this headline unchanged in both the first list and the type-9 list, so it
     * must be no longer than the 50 characters a row shows uncut.
     */
    private static final String EVENT_3 = "น้ำท่วมขังอนุสาวรีย์ชัยฯ";
    /**
     * Picture content for both the gallery and the camera paths; the camera test expects it to
     * decode into a BitmapDrawable.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /**
     * Holds the lists the landing loads and the signed-in user that open() sets.
     */
    private final CctvApplication app = (CctvApplication) RuntimeEnvironment.getApplication();
    private DashboardActivity dashboard;
    /**
     * Replaced by loaded() each time the container gets a new fragment, so after a switch an older
     * reference still points at the replaced fragment.
     */
    private EventListFragment page;

    @Before
    public void startStandIn() throws Exception {
        // Runs before each test, ahead of any activity being built.
        StandIn.start();
    }

    /** Landing (lists loaded), event button, dashboard on page 3 with its list loaded. */
    private void open(boolean signedIn) throws Exception {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class,
                new Intent(app, MenuActivity.class)).setup().get();
        // The event button is clicked only after both lists are in, so the dashboard's type bar
        // starts with all ten types.
        StandIn.waitFor(() -> app.getEventTypes().size() == 10 && app.getAreas().size() == 5);
        if (signedIn) {
            // The user is set before the click, so the dashboard opens already signed in.
            app.setUser(SoapConnector.login("demo", "ZGVtbzEyMzQ="));
        }
        menu.findViewById(R.id.event_btn).performClick();
        // The next started intent is the one the event button produced, carrying its page extra.
        dashboard = Robolectric.buildActivity(DashboardActivity.class, shadowOf(menu).getNextStartedActivity())
                .setup().get();
        loaded();
    }

    /** Waits until no list is loading and takes the page's fragment. */
    private void loaded() throws Exception {
        // The shown-dialog list also keeps closed dialogs, so the check is on isShowing and not on
        // the list being empty.
        StandIn.waitFor(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        // Re-read on every call because switching type or going home puts a new fragment in the
        // container.
        page = (EventListFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    private View find(int id) {
        return page.getView().findViewById(id);
    }

    private String text(int id) {
        return text(page.getView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Matches the title view's exact text, so a cut headline must be passed in its cut form with
     * "..."; returns null when no row matches.
     */
    private View row(String title) {
        ViewGroup list = (ViewGroup) find(R.id.events_layout);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.title).equals(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Clicks review and expects exactly this string resource as the latest toast.
     */
    private void review(int toast) {
        find(R.id.review_btn).performClick();
        assertEquals(dashboard.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    private void fill(String title, String detail, String reference) {
        ((TextView) find(R.id.title_edit)).setText(title);
        ((TextView) find(R.id.detail_edit)).setText(detail);
        ((TextView) find(R.id.refer_edit)).setText(reference);
    }

    /** Picks event type 8 in the picker (type 0 is left out, so row 7). */
    private void pickType8() {
        find(R.id.event_type_btn).performClick();
        ViewGroup types = (ViewGroup) find(R.id.types_layout);
        // Nine rows because the picker leaves out type 0 from the ten types.
        assertEquals(9, types.getChildCount());
        // Picker rows start at type 1, so type 8 sits at index 8 − 1 = 7.
        types.getChildAt(7).performClick();
        assertEquals("ไฟไหม้", text(R.id.event_type_btn));
    }

    private void galleryPhoto() {
        // A fresh URI on each call gives each result its own stream, since a ByteArrayInputStream
        // can be read only once.
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(dashboard.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(PNG));
        // The fragment's result handler is called directly with a content URI in the data, as a
        // gallery pick would return.
        page.onActivityResult(99, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Opens the geo layout and taps the map stand-in off its centre (the click is posted). */
    private void tapMap() {
        find(R.id.geo_btn).performClick();
        View map = ((ViewGroup) find(R.id.map_layout)).getChildAt(0);
        // Down then up at (3, 3), away from the centre, so the selected point differs from the
        // default.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 3, 3, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 3, 3, 0));
        // The map's click is posted, so the looper must be idled before the fields are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(String.valueOf(CctvConstant.DEFAULT_LATITUDE), text(R.id.latitude_select));
    }

    @Test
    public void browseShowsTheTypeBarAndCutTextsAndATypeIconSwitchesTheList() throws Exception {
        open(false);
        // The type bar has one icon per loaded event type.
        assertEquals(10, ((ViewGroup) find(R.id.list_menu)).getChildCount());
        Event first = SoapConnector.getEvent("1");
        // Guards the cut checks below: the headline must exceed 50 characters and the detail 100.
        assertTrue(first.getHeadline().length() > 50 && first.getDetail().length() > 100);
        // For a 60-character headline the row shows its first 50 characters plus "...", 53 in all.
        View row = row(first.getHeadline().substring(0, 50) + "...");
        assertEquals(first.getDetail().substring(0, 100) + "...", text(row, R.id.description));
        assertTrue(row(EVENT_3) != null);

        // Kept to prove the switch replaced the fragment.
        EventListFragment all = page;
        ((ViewGroup) find(R.id.list_menu)).getChildAt(9).performClick();
        loaded();
        assertEquals(9, dashboard.getEventType());
        assertNotSame(all, page);
        // One row per event the service lists for type 9.
        assertEquals(SoapConnector.listEvents("9").size(), ((ViewGroup) find(R.id.events_layout)).getChildCount());
        assertTrue(row(EVENT_3) != null);
    }

    /** Type 2 has no events in the seed, and no test reports under it (the report uses type 8). */
    @Test
    public void emptyListShowsNotFoundWhichReloadsOnATap() throws Exception {
        open(false);
        ((ViewGroup) find(R.id.list_menu)).getChildAt(2).performClick();
        loaded();
        // With no events, the list view is hidden and the not-found view shown instead.
        assertEquals(View.GONE, find(R.id.list_view).getVisibility());
        assertEquals(View.VISIBLE, find(R.id.data_not_found).getVisibility());

        find(R.id.data_not_found).performClick();
        // A tap on not-found reloads at once, showing a progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        loaded();
        // Type 2 is still empty after the reload, so not-found shows again.
        assertEquals(View.VISIBLE, find(R.id.data_not_found).getVisibility());
    }

    @Test
    public void reportSendsTheFormAndTheNewEventIsListed() throws Exception {
        open(true);
        // The time suffix makes the title unique, so row(title) finds this run's event among
        // events earlier runs added.
        String title = "Fire " + System.nanoTime();
        find(R.id.add_btn).performClick();
        assertEquals(View.VISIBLE, find(R.id.add_layout).getVisibility());
        fill(title, "Smoke", "FM 100");
        pickType8();

        find(R.id.area_btn).performClick();
        ViewGroup areas = (ViewGroup) find(R.id.areas_layout);
        // Row 0 of the area picker is the default label, not an area.
        assertEquals(dashboard.getString(R.string.lbl_default_area), text(areas.getChildAt(0), R.id.title));
        areas.getChildAt(2).performClick();
        assertEquals("ถนนสุขุมวิท", text(R.id.area_edit));

        // tapMap only fills the select fields; saving copies them into the form fields checked
        // next.
        tapMap();
        String latitude = text(R.id.latitude_select);
        find(R.id.save_geo_btn).performClick();
        assertEquals(latitude, text(R.id.latitude_edit));
        assertEquals(text(R.id.longitude_select), text(R.id.longitude_edit));
        galleryPhoto();

        find(R.id.review_btn).performClick();
        View r = find(R.id.review_layout);
        assertEquals(View.VISIBLE, r.getVisibility());
        // All six review fields are joined with "|" into one string, so a mismatch shows every
        // field at once.
        assertEquals(title + "|Smoke|FM 100|ถนนสุขุมวิท|ไฟไหม้|" + latitude, text(r, R.id.title) + "|" + text(r, R.id.detail)
                + "|" + text(r, R.id.refer) + "|" + text(r, R.id.area) + "|" + text(r, R.id.type) + "|" + text(r, R.id.latitude));

        find(R.id.submit_btn).performClick();
        // Submitting is asynchronous; the result layout appears when it ends.
        StandIn.waitFor(() -> find(R.id.result_layout).getVisibility() == View.VISIBLE);
        // The icon is checked by the resource it was created from.
        assertEquals(R.drawable.ic_correct,
                shadowOf(((ImageView) find(R.id.result_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(dashboard.getString(R.string.lbl_event_create_succeed), text(R.id.result_text));
        assertEquals(View.VISIBLE, find(R.id.home_btn).getVisibility());
        // Home goes back to the list and reloads it, so loaded() must run before searching for the
        // new row.
        find(R.id.home_btn).performClick();
        loaded();
        assertTrue(row(title) != null);
    }

    @Test
    public void reportWithoutTheMapSendsTheDeviceLocation() throws Exception {
        open(true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(13.8);
        here.setLongitude(100.55);
        // Permission, provider and last fix are set before add is clicked, because add fills the
        // latitude from the device (13.8 below).
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager lm = shadowOf((LocationManager) dashboard.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        String title = "Smoke " + System.nanoTime();
        find(R.id.add_btn).performClick();
        // 13.8 shows as "13.8", the plain String form of the double.
        assertEquals("13.8", text(R.id.latitude_edit));
        fill(title, "Smoke", "FM 100");
        pickType8();
        galleryPhoto();
        find(R.id.review_btn).performClick();
        assertEquals("13.8", text(find(R.id.review_layout), R.id.latitude));
        find(R.id.submit_btn).performClick();
        StandIn.waitFor(() -> find(R.id.result_layout).getVisibility() == View.VISIBLE);
        // The unique title finds the sent event in the type-8 list; it is then fetched by id to
        // read its coordinates.
        Event sent = SoapConnector.listEvents("8").stream().filter(e -> title.equals(e.getHeadline())).findFirst().get();
        sent = SoapConnector.getEvent(sent.getId());
        assertEquals(13.8, sent.getLatitude(), 1e-9);
        assertEquals(100.55, sent.getLongitude(), 1e-9);
    }

    @Test
    public void takePhotoHandsTheCameraAContentUriAndShowsThePictureItWrote() throws Exception {
        open(true);
        // Points the public pictures folder at external storage, and the next line creates it, so
        // the camera file can be placed there.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath()); // as on a device
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        find(R.id.add_btn).performClick();
        find(R.id.image_btn).performClick();
        // Item 0 of the image chooser starts the camera.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(dashboard).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme()); // a file URI throws from Android 7 on
        // Writes the picture the camera would have written, through the content resolver at the
        // URI the fragment gave.
        try (OutputStream out = dashboard.getContentResolver().openOutputStream(output)) {
            out.write(PNG);
        }
        // The result carries no data, so the fragment must read the picture from the URI it handed
        // out.
        page.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        assertTrue(((ImageView) find(R.id.thumbnail)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void thePlacePickerOpensBeforeTheMapIsReady() throws Exception {
        open(true);
        ((ViewGroup) find(R.id.list_menu)).getChildAt(9).performClick();
        dashboard.getSupportFragmentManager().executePendingTransactions(); // its map comes later
        // The fragment is taken before loaded(), so add and the place picker are used while the
        // list and map are still pending.
        page = (EventListFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        find(R.id.add_btn).performClick();
        find(R.id.geo_btn).performClick();
        assertEquals(View.VISIBLE, find(R.id.geo_layout).getVisibility());
        // Only after the load ends is the map tapped, proving the picker works once the map is
        // ready.
        loaded();
        tapMap();
    }

    @Test
    public void reviewChecksRunInOrderAndAnUnsavedMapTapLeavesNoPlace() throws Exception {
        open(true);
        find(R.id.add_btn).performClick();
        // With every field empty, the title check fails first; each later step fills one more
        // field and expects the next check.
        review(R.string.dialog_validate_title);
        fill("Title", "", "");
        review(R.string.dialog_validate_detail);
        fill("Title", "Detail", "");
        review(R.string.dialog_validate_reference);
        fill("Title", "Detail", "Reference");
        review(R.string.dialog_validate_event);
        pickType8();
        review(R.string.dialog_validate_photo);
        galleryPhoto();

        // A map tap followed by back, without save, must leave the form's location empty.
        tapMap();
        find(R.id.back_geo_btn).performClick();
        // No device fix is set in this test, so the field starts empty and the unsaved tap must
        // not fill it.
        assertEquals("", text(R.id.latitude_edit));
        find(R.id.review_btn).performClick();
        // This message is literal text and not a string resource.
        assertEquals("Please select location", ShadowToast.getTextOfLatestToast());
        // The failed location check keeps the review hidden.
        assertEquals(View.GONE, find(R.id.review_layout).getVisibility());
    }
}
