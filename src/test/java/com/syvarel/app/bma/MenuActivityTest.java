/*
 * Robolectric tests for the landing, MenuActivity. start() builds it with setup from the launcher
 * intent or from one carrying notification extras, and prefs() writes "App_Config" values such as
 * UserId before or between lifecycle steps to play signed-in and signed-out members. The tests
 * cover the buttons and insets, the lists loaded into CctvApplication, the popup image dialog, the
 * count bubbles, language switching, the intent each button starts, the GPS check, push-token
 * sending and notification routing. Background work is awaited with StandIn.waitFor, or drained
 * with finishSerialTasks and an idle main looper, before anything is asserted.
 */
package com.syvarel.app.bma;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.syvarel.app.bma.app.CctvApplication;
import com.syvarel.app.bma.connector.SoapConnector;
import com.syvarel.app.bma.flow.DashboardActivity;
import com.syvarel.app.bma.flow.DetailFragment;
import com.syvarel.app.bma.flow.MenuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.SoapStandIn;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    private final CctvApplication app = (CctvApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    private Intent launcher() {
        // Taken from the package manager, so the landing is reached through the manifest's
        // launcher entry.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private ActivityController<MenuActivity> start(Intent intent) {
        return Robolectric.buildActivity(MenuActivity.class, intent).setup();
    }

    private void prefs(String key, String value) {
        app.getSharedPreferences("App_Config", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    private static void assertInsetsPad(View landing) {
        // System bars of 24 at the top and 48 at the bottom must come back as the landing's
        // padding.
        ViewCompat.dispatchApplyWindowInsets(landing, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        assertEquals(24, landing.getPaddingTop());
        assertEquals(48, landing.getPaddingBottom());
    }

    private static void finishSerialTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so once this latch counts down
        // every task queued before it has ended; the wait is capped at 5 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static String text(MenuActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherEntryStartsLandingInThaiPaddedByInsets() {
        MenuActivity activity = start(launcher()).get();
        for (int id : new int[]{R.id.map_btn, R.id.info_btn, R.id.event_btn, R.id.member_btn}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // The landing starts in Thai.
        assertEquals("แผนที่", text(activity, R.id.map_btn));
        assertInsetsPad(activity.findViewById(R.id.landing));
    }

    @Test
    public void startLoadsRoadsCameraZonesAndEventTypesOnceAcrossLandings() throws Exception {
        start(launcher());
        // Five areas, four zones and ten event types from the first landing.
        StandIn.waitFor(() -> app.getAreas().size() == 5 && app.getZones().size() == 4
                && app.getEventTypes().size() == 10);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the second landing's fetches end in its setup
        start(launcher());
        shadowOf(Looper.getMainLooper()).idle();
        // Loading again would double the counts, for example to 10 areas, so equal counts show the
        // lists load only once.
        assertEquals(5, app.getAreas().size());
        assertEquals(4, app.getZones().size());
        assertEquals(10, app.getEventTypes().size());
    }

    @Test
    public void popupFallsBackToPrImageWhichATouchCloses() throws Exception {
        start(launcher());
        // The popup is the first dialog that is not a progress dialog.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        ImageView image = (ImageView) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(image.getDrawable());
        // For the fallback image, a touch closes the popup.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(popup.isShowing());
    }

    @Test
    public void renovateImageShowsInAPopupThatATouchDoesNotClose() throws Exception {
        Path renovate = Paths.get("stubs/standin/images/popup/renovate.jpg");
        // Copying the fallback image under the renovate name makes that image available; the
        // finally block removes it so other tests see only the fallback.
        Files.copy(Paths.get("stubs/standin/images/popup/pr.jpg"), renovate);
        try {
            start(launcher());
            StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null
                    && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        } finally {
            Files.delete(renovate);
        }
        Dialog popup = ShadowDialog.getLatestDialog();
        ImageView image = (ImageView) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
        // For the renovate image, a touch leaves the popup open.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(popup.isShowing());
        assertEquals(2, ShadowDialog.getShownDialogs().size()); // its progress dialog and itself: no PR popup
    }

    @Test
    public void popupShowsNothingWhenBothImagesFail() throws Exception {
        String proxyPort = System.getProperty("http.proxyPort");
        // The proxy is pointed at a port that was bound and then closed, so image fetches cannot
        // connect; the finally block restores the old value.
        try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            start(launcher());
            // Two dialogs shown and the latest closed means loading ended without a popup.
            StandIn.waitFor(() -> ShadowDialog.getShownDialogs().size() == 2
                    && !ShadowDialog.getLatestDialog().isShowing());
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Every shown dialog is a progress dialog.
            assertTrue(dialog instanceof ProgressDialog);
        }
    }

    @Test
    public void signedInMemberSeesCountBubbles() throws Exception {
        // Member "1" has 2 info and 3 event counts.
        prefs("UserId", "1");
        MenuActivity activity = start(launcher()).get();
        StandIn.waitFor(() -> activity.findViewById(R.id.event_count).isShown());
        assertEquals("2", text(activity, R.id.info_count));
        assertEquals("3", text(activity, R.id.event_count));
        assertTrue(activity.findViewById(R.id.info_count).isShown());
    }

    @Test
    public void countBubblesFollowSignInAndSignOutOnReturnAndHideAtZero() throws Exception {
        prefs("UserId", "nouser");
        ActivityController<MenuActivity> controller = start(launcher());
        MenuActivity activity = controller.get();
        prefs("UserId", "1"); // signed in on the member page, then Back to the landing
        // Restarting the landing after a sign-in elsewhere must show the bubbles.
        controller.pause().stop().restart().resume();
        StandIn.waitFor(() -> activity.findViewById(R.id.info_count).isShown()
                && activity.findViewById(R.id.event_count).isShown());
        // An id with no counts gives zero, which hides both bubbles.
        prefs("UserId", "999999");
        controller.pause().resume();
        StandIn.waitFor(() -> activity.findViewById(R.id.info_count).getVisibility() == View.GONE
                && activity.findViewById(R.id.event_count).getVisibility() == View.GONE);
        prefs("UserId", "1");
        controller.pause().resume();
        StandIn.waitFor(() -> activity.findViewById(R.id.event_count).isShown());
        // Pending count tasks are drained first so none from the earlier resume changes the
        // bubbles after the next step.
        finishSerialTasks();
        shadowOf(Looper.getMainLooper()).idle();
        // A separate String instance makes the signed-out check work only if the code compares by
        // content, not by reference.
        prefs("UserId", new String("nouser")); // signed out, as read back from the file after a restart
        controller.pause().stop().restart().resume();
        // With no waiting after resume, the signed-out state must hide the bubbles at once.
        assertEquals(View.GONE, activity.findViewById(R.id.info_count).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.event_count).getVisibility());
    }

    @Test
    public void languageButtonsReinflateLandingInThatLanguage() {
        prefs("UserId", "nouser");
        MenuActivity activity = start(launcher()).get();
        // Called directly with a null view.
        activity.setEnglish(null);
        assertEquals("Map", text(activity, R.id.map_btn));
        assertEquals(Locale.ENGLISH, app.getLocale());
        // The member page opened afterwards follows the chosen locale.
        assertEquals("Login", memberPageLoginLabel(activity));
        assertInsetsPad(activity.findViewById(R.id.landing));
        activity.setThai(null);
        assertEquals("แผนที่", text(activity, R.id.map_btn));
        // Thai is set as language "th" and country "TH".
        assertEquals(new Locale("th", "TH"), app.getLocale());
        assertEquals("เข้าสู่ระบบ", memberPageLoginLabel(activity));
    }

    private static String memberPageLoginLabel(MenuActivity activity) {
        activity.findViewById(R.id.member_btn).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Builds the dashboard from the intent the member button started and reads its login
        // label.
        DashboardActivity page = Robolectric.buildActivity(DashboardActivity.class, started).setup().get();
        return ((TextView) page.findViewById(R.id.login_btn)).getText().toString();
    }

    @Test
    public void eachLandingButtonOpensItsDashboardPage() {
        MenuActivity activity = start(launcher()).get();
        int[] buttons = {R.id.map_btn, R.id.info_btn, R.id.event_btn, R.id.member_btn};
        // Buttons in map, info, event, member order open pages 1 to 4 through the "extraPage"
        // extra.
        for (int page = 1; page <= 4; page++) {
            activity.findViewById(buttons[page - 1]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(DashboardActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(page, started.getIntExtra("extraPage", 0));
        }
    }

    @Test
    public void enableGpsIsTrueWhenGpsIsOnElseShowsLocationDialog() {
        MenuActivity activity = start(launcher()).get();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS on, the check passes and shows nothing.
        assertTrue(activity.EnableGPS());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(activity.EnableGPS());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // With GPS off, the check fails and shows the dialog holding the GPS warning.
        assertNotNull(dialog.findViewById(R.id.warning_gps));
    }

    @Test
    public void signedInMemberSendsStoredPushTokenButNotAfterSigningOut() throws Exception {
        String token = "tok-" + System.nanoTime();
        prefs("UserId", "1");
        prefs("UserToken", token);
        ActivityController<MenuActivity> controller = start(launcher());
        // The stored token is sent for the signed-in member during start.
        StandIn.waitFor(() -> token.equals(SoapStandIn.token("1")));
        finishSerialTasks();
        // Clears the token as signing out on the member page would, before the landing resumes.
        SoapConnector.sendTokenNoti("1", ""); // signing out on the member page, then Back
        prefs("UserId", "nouser");
        controller.pause().stop().restart().resume();
        // After the signed-out resume, queued tasks are drained; the token must stay cleared, so
        // nothing sent it again.
        finishSerialTasks();
        assertNull(SoapStandIn.token("1"));
    }

    @Test
    public void notificationExtrasOpenDashboardPageByType() {
        prefs("UserId", "1"); // pushes reach members
        // Notification type to expected page: 1 to 2, 2 to 3, and 7 to -1, the default given to
        // getIntExtra, meaning the started intent has no page extra.
        int[][] typeToPage = {{1, 2}, {2, 3}, {7, -1}};
        for (int[] c : typeToPage) {
            Intent intent = launcher().putExtra("Type_new", "" + c[0]).putExtra("Id_new", "2");
            ActivityController<MenuActivity> controller = start(intent);
            Intent started = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(DashboardActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("2", started.getStringExtra("extraId"));
            assertEquals(c[1], started.getIntExtra("extraPage", -1));
            controller.pause().stop().restart().resume();
            // A restart does not start the dashboard again, so the extras are acted on only once.
            assertNull(shadowOf(controller.get()).getNextStartedActivity());
            if (c[0] == 1) {
                DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, started).setup().get();
                DetailFragment detail = (DetailFragment) dashboard.getSupportFragmentManager()
                        .findFragmentById(R.id.content_fragment);
                // Type 1 opens the detail fragment for id "2" with the news flag set.
                assertEquals("2", detail.getArguments().getString("id"));
                assertTrue(detail.getArguments().getBoolean("news"));
            }
        }
    }
}
