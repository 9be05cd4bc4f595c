/*
 * Drives the landing and the dashboard under Robolectric. open builds MenuActivity, waits for the
 * event types, optionally clicks a button, and builds the DashboardActivity from the intent the
 * menu started. The tests check three things: the map's centre and markers against the connector's
 * own lists; the news rows and the detail a row opens; and a notification launch that shows an
 * event detail, goes back to the event list, and opens that detail again from its row.
 */
package com.syvarel.app.bma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.syvarel.app.bma.app.CctvApplication;
import com.syvarel.app.bma.connector.SoapConnector;
import com.syvarel.app.bma.flow.DashboardActivity;
import com.syvarel.app.bma.flow.DetailFragment;
import com.syvarel.app.bma.flow.EventListFragment;
import com.syvarel.app.bma.flow.MapFragment;
import com.syvarel.app.bma.flow.MenuActivity;
import com.syvarel.app.bma.utils.CctvConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 10-12: the dashboard's map and info pages and the event detail, opened from the landing. */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    /**
     * The headline expected for event id 3, checked as the detail title and used to find that
     * event's row in the list.
     */
    private static final String EVENT_3 = "น้ำท่วมขังอนุสาวรีย์ชัยฯ";

    @Before
    public void startStandIn() throws Exception {
        StandIn.start();
    }

    /** Landing (types loaded), a click on the button (0: none), the started dashboard. */
    private static DashboardActivity open(Intent launch, int button) throws Exception {
        CctvApplication app = (CctvApplication) RuntimeEnvironment.getApplication();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, launch).setup().get();
        // Waits until the application's type list holds exactly ten, so later steps run with the
        // types already loaded.
        StandIn.waitFor(() -> app.getEventTypes().size() == 10);
        // A button id of 0 clicks nothing, so the intent taken is the one the menu started on its
        // own, which the notification test needs.
        if (button != 0) {
            menu.findViewById(button).performClick();
        }
        // Robolectric records the started intent instead of launching it, so the dashboard is
        // built from that intent here.
        Intent intent = shadowOf(menu).getNextStartedActivity();
        return Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
    }

    private static Intent launcher() {
        return new Intent(RuntimeEnvironment.getApplication(), MenuActivity.class);
    }

    private static Fragment page(DashboardActivity dashboard) {
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.content_fragment);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The row of the list whose title is the given text. */
    private static View row(ViewGroup list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.title).equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void mapPageCentresOnTheDefaultAndPinsEveryCameraNewsAndEvent() throws Exception {
        MapFragment page = (MapFragment) page(open(launcher(), R.id.map_btn));
        GoogleMap[] map = new GoogleMap[1];
        // The callback sets the map once it is ready, and the one-element array lets the lambda
        // hand the map back to the test.
        page.getMapAsync(m -> map[0] = m);
        // The expected marker count is the sum of the three lists, fetched the same way PinTask
        // fetches them.
        int pins = SoapConnector.listCctv(SoapConnector.CCTV_TYPE_CCTV).size()
                + SoapConnector.listCctv(SoapConnector.CCTV_TYPE_NEWS).size()
                + SoapConnector.listCctv(SoapConnector.CCTV_TYPE_EVENT).size();
        StandIn.waitFor(() -> map[0] != null && map[0].getMarkers().size() == pins);

        assertEquals(new LatLng(CctvConstant.DEFAULT_LATITUDE, CctvConstant.DEFAULT_LONGITUDE),
                map[0].getCameraPosition().target);
        boolean camera = false;
        boolean event = false;
        for (MarkerOptions marker : map[0].getMarkers()) {
            // The |= checks run over all markers, so each check passes if any marker matches it.
            // The camera must match both title and exact position, the event only its title.
            camera |= marker.getTitle().equals("แยกสามย่าน") && marker.getPosition().equals(new LatLng(13.7325, 100.5290));
            event |= marker.getTitle().equals(EVENT_3);
        }
        assertTrue(camera && event);
    }

    @Test
    public void infoPageListsTheNewsAndARowOpensItsDetail() throws Exception {
        DashboardActivity dashboard = open(launcher(), R.id.info_btn);
        ViewGroup news = page(dashboard).getView().findViewById(R.id.news_layout);
        StandIn.waitFor(() -> news.getChildCount() == 3);

        View row = news.getChildAt(0);
        row.performClick();
        // The detail page appears at once, but DetailTask fills its fields later, so the wait also
        // requires a non-empty title.
        StandIn.waitFor(() -> page(dashboard) instanceof DetailFragment
                && !text(page(dashboard).getView(), R.id.title).isEmpty());
        View detail = page(dashboard).getView();
        // The detail repeats the clicked row's headline and detail, which shows that the row
        // passed its own item's id.
        assertEquals(text(row, R.id.title), text(detail, R.id.title));
        assertEquals(text(row, R.id.description), text(detail, R.id.detail));
        assertEquals("สำนักการจราจรและขนส่ง กทม.", text(detail, R.id.refer));
    }

    @Test
    public void notificationOpensTheEventDetailAndBackReturnsToTheListWhoseRowOpensItAgain() throws Exception {
        // commit writes synchronously, so the member id is stored before the menu is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("App_Config", Context.MODE_PRIVATE).edit()
                .putString("UserId", "1").commit(); // pushes reach members
        // With these notification extras the test expects the dashboard to open on the event list,
        // with event 3's detail on top.
        Intent launch = launcher().putExtra("Type_new", "2").putExtra("Id_new", "3");
        DashboardActivity dashboard = open(launch, 0);
        StandIn.waitFor(() -> page(dashboard) instanceof DetailFragment
                && text(page(dashboard).getView(), R.id.title).equals(EVENT_3));
        assertEquals("สำนักการระบายน้ำ", text(page(dashboard).getView(), R.id.refer));

        // Back pops the detail transaction that openDetail put on the back stack. That leaves the
        // event list, which DashboardActivity added without a back-stack entry.
        dashboard.getOnBackPressedDispatcher().onBackPressed();
        StandIn.waitFor(() -> page(dashboard) instanceof EventListFragment);
        ViewGroup events = page(dashboard).getView().findViewById(R.id.events_layout);
        // The list loads its rows again after Back, so the test waits for them before searching by
        // title.
        StandIn.waitFor(() -> events.getChildCount() > 0);
        row(events, EVENT_3).performClick();
        StandIn.waitFor(() -> page(dashboard) instanceof DetailFragment
                && text(page(dashboard).getView(), R.id.title).equals(EVENT_3));
    }
}
