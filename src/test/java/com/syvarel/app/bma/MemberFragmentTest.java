/*
 * Robolectric tests for the member page. Each test starts from a landing whose lists are loaded,
 * clicks the member button and builds DashboardActivity from the started intent, keeping it in
 * page. Helpers set text on, click and read views of page, and asynchronous results such as
 * sign-in, registration, toasts and counts are awaited through StandIn.waitFor. State is checked
 * in the places the app shares: the "App_Config" preferences, the user table behind getUserDao,
 * the application's current user and the token SoapStandIn holds for a user id. register() and
 * signIn() are chained by several tests, signing in with the new name and "secret1".
 */
package com.syvarel.app.bma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvarel.app.bma.app.CctvApplication;
import com.syvarel.app.bma.connector.SoapConnector;
import com.syvarel.app.bma.flow.DashboardActivity;
import com.syvarel.app.bma.flow.MenuActivity;
import com.syvarel.app.bma.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import standin.SoapStandIn;

/** The member page (DashboardActivity page 4, opened from the landing's member button). */
@RunWith(RobolectricTestRunner.class)
public class MemberFragmentTest {

    // 13-digit IDs: weights 13..2 over the first 12 digits give 111, 111 % 11 == 1, so the check digit is 0.
    private static final String PID = "1100400123450", PID_BAD_CHECK_DIGIT = "1100400123451";

    private CctvApplication app;
    /**
     * Reassigned when the activity is rebuilt, so the helpers always act on the newest one.
     */
    private DashboardActivity page;

    @Before
    public void openMemberPage() throws Exception {
        StandIn.start();
        app = (CctvApplication) RuntimeEnvironment.getApplication();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The lists must be in before the page opens, so the register form's type and road rows
        // exist.
        StandIn.waitFor(() -> app.getEventTypes().size() == 10 && app.getAreas().size() == 5);
        menu.findViewById(R.id.member_btn).performClick();
        page = Robolectric.buildActivity(DashboardActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    @Test
    public void signInShowsProfileStoresMemberFetchesCountsSendsTokenAndIsRestoredAtNextStart() throws Exception {
        String token = "token-" + System.nanoTime();
        // Stored before sign-in; the sign-in then sends it for user "1".
        prefs().edit().putString("UserToken", token).commit();
        signIn("demo", "demo1234");
        assertEquals("demo", text(R.id.profile_username));
        // The ID number comes from the service's member record, not from PID.
        assertEquals("1100400123456", text(R.id.profile_pid));
        assertEquals("1", prefs().getString("UserId", ""));
        assertEquals("demo", prefs().getString("UserName", ""));
        // The password must never be written to the preferences.
        assertFalse(prefs().contains("Password"));
        // Counts are fetched after sign-in, so they are awaited.
        StandIn.waitFor(() -> text(R.id.info_count).equals("2") && text(R.id.event_count).equals("3"));
        StandIn.waitFor(() -> token.equals(SoapStandIn.token("1")));
        assertEquals("1", app.getUserDao().queryForAll().get(0).getId());
        app.setUser(null);
        // With the current user cleared, running onCreate again shows it is rebuilt from the user
        // table and not held in memory.
        app.onCreate(); // the next start reads the user table back
        assertEquals("demo", app.getCurrentUser().getName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reopeningThePageAfterThePictureWasFetchedShowsTheProfile() throws Exception {
        signIn("demo", "demo1234");
        StandIn.waitFor(() -> new File(page.getCacheDir() + "profile.png").exists());
        // Rebuilt from the same intent once the picture file exists; the new activity must open on
        // the profile, not the login form.
        page = Robolectric.buildActivity(DashboardActivity.class, page.getIntent()).setup().get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.profile_layout).getVisibility());
        assertEquals("demo", text(R.id.profile_username));
    }

    @Test
    public void signInRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        // Empty fields are refused in order (username, then password) before any call is made.
        click(R.id.login_btn);
        assertToast(R.string.dialog_validate_username);
        set(R.id.username_txt, "demo");
        click(R.id.login_btn);
        assertToast(R.string.dialog_validate_password);
        set(R.id.password_txt, "wrong");
        click(R.id.login_btn);
        // A wrong password fails only after the service answers, so the toast is awaited.
        StandIn.waitFor(() -> page.getString(R.string.dialog_login_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, page.findViewById(R.id.login_layout).getVisibility());
        assertNull(app.getCurrentUser());
    }

    @Test
    public void registerWithTabsRoadsAndTypesThenTheNewMemberSignsIn() throws Exception {
        click(R.id.register);
        click(R.id.subscribe);
        // Each tab shows its own layout and hides the others.
        assertEquals(View.VISIBLE, page.findViewById(R.id.subscribe_layout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.general_info_layout).getVisibility());
        ((ViewGroup) page.findViewById(R.id.types_layout)).getChildAt(5).performClick();
        click(R.id.route);
        assertEquals(View.VISIBLE, page.findViewById(R.id.route_layout).getVisibility());
        ((ViewGroup) page.findViewById(R.id.roads_layout)).getChildAt(1).performClick();
        click(R.id.general_info);
        assertEquals(View.VISIBLE, page.findViewById(R.id.general_info_layout).getVisibility());
        String name = register();
        signIn(name, "secret1");
        assertEquals(name, text(R.id.profile_username));
        // Road row at index 1 ends as "2" and type row at index 5 as "5".
        assertEquals("2", app.getCurrentUser().getRoads());
        assertEquals("5", app.getCurrentUser().getNotiEventList());
        List<User> rows = app.getUserDao().queryForAll(); // the id-less row the registration stored is gone
        assertEquals(1, rows.size());
        // After sign-in, the single row carries the id the service gave.
        assertNotNull(rows.get(0).getId());
        assertEquals(app.getCurrentUser().getId(), rows.get(0).getId());
        click(R.id.logout_btn);
        // Signing out empties the user table.
        assertTrue(app.getUserDao().queryForAll().isEmpty());
    }

    @Test
    public void editWithAnEmptyPasswordKeepsTheOldOne() throws Exception {
        String name = register();
        signIn(name, "secret1");
        click(R.id.edit_btn);
        set(R.id.career, "pilot");
        set(R.id.password, "");
        set(R.id.password_confirm, "");
        click(R.id.submit_btn);
        waitForToast(R.string.dialog_profile_updated);
        // Base64.DEFAULT ends the text with a line break, hence the trim.
        String old = Base64.encodeToString("secret1".getBytes(), Base64.DEFAULT).trim();
        // Logging in with the old password still works and returns the new career, so the empty
        // fields kept the password.
        assertEquals("pilot", SoapConnector.login(name, old).getCareer());
    }

    @Test
    public void forgottenPasswordShowsSucceededOrFailedAndGoesBack() throws Exception {
        click(R.id.forget_password);
        assertEquals(View.VISIBLE, page.findViewById(R.id.forget_password_layout).getVisibility());
        set(R.id.username_forget_txt, "demo");
        click(R.id.forget_password_btn);
        StandIn.waitFor(() -> page.findViewById(R.id.forget_password_succeed_layout).getVisibility() == View.VISIBLE);
        click(R.id.forget_password_back_btn);
        // Back returns to the request form so a second request can be made.
        assertEquals(View.VISIBLE, page.findViewById(R.id.forget_password_request_layout).getVisibility());
        set(R.id.username_forget_txt, "nobody-" + System.nanoTime());
        click(R.id.forget_password_btn);
        StandIn.waitFor(() -> page.findViewById(R.id.forget_password_failed_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.forget_password_succeed_layout).getVisibility());
    }

    @Test
    public void signOutClearsTokenUserTableAndPrefs() throws Exception {
        register(); // stores and signs in the new member without an id; back on the page, its profile shows
        // The rebuilt page shows the stored id-less member, so logout is reachable without signing
        // in.
        page = Robolectric.buildActivity(DashboardActivity.class, page.getIntent()).setup().get();
        click(R.id.logout_btn);
        assertTrue(app.getUserDao().queryForAll().isEmpty());
        // Written after sign-out; the next sign-in must send this token for user "1".
        prefs().edit().putString("UserToken", "token-out").commit();
        signIn("demo", "demo1234");
        StandIn.waitFor(() -> "token-out".equals(SoapStandIn.token("1")));
        click(R.id.logout_btn);
        // Logout removes the token held for user "1".
        StandIn.waitFor(() -> SoapStandIn.token("1") == null);
        assertTrue(app.getUserDao().queryForAll().isEmpty());
        assertNull(app.getCurrentUser());
        // "nouser" is the value the signed-out state leaves in the preferences.
        assertEquals("nouser", prefs().getString("UserId", ""));
        assertEquals(View.VISIBLE, page.findViewById(R.id.login_layout).getVisibility());
    }

    @Test
    public void registrationChecksRunInOrderAndATakenUsernameIsRefused() throws Exception {
        click(R.id.register);
        submitExpecting(R.string.dialog_validate_username);
        set(R.id.username, "demo");
        submitExpecting(R.string.dialog_validate_firstname);
        set(R.id.firstname, "Ann");
        submitExpecting(R.string.dialog_validate_lastname);
        set(R.id.lastname, "Lee");
        submitExpecting(R.string.dialog_validate_pid);
        set(R.id.pid, PID_BAD_CHECK_DIGIT);
        // A PID whose check digit is wrong is refused with the same message as an empty one.
        submitExpecting(R.string.dialog_validate_pid);
        set(R.id.pid, PID);
        submitExpecting(R.string.dialog_validate_career);
        set(R.id.career, "cook");
        submitExpecting(R.string.dialog_validate_dob);
        set(R.id.dob, "15 - 06 - 1990");
        set(R.id.email, "ann@example");
        submitExpecting(R.string.dialog_validate_email);
        set(R.id.email, "ann@example.com");
        submitExpecting(R.string.dialog_validate_password);
        set(R.id.password, "secret1");
        submitExpecting(R.string.dialog_validate_confirm_password);
        set(R.id.password_confirm, "other");
        submitExpecting(R.string.dialog_validate_confirm_password_not_match);
        set(R.id.password_confirm, "secret1");
        submitExpecting(R.string.dialog_validate_gender);
        ((Spinner) page.findViewById(R.id.gender)).setSelection(1);
        click(R.id.submit_btn);
        // Every field passes, but "demo" is taken, so the service refuses it; this message is
        // literal text and nothing is stored.
        StandIn.waitFor(() -> "Register failed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(app.getUserDao().queryForAll().isEmpty());
        assertNull(app.getCurrentUser());
    }

    /** Fills the register form with a new unique member and submits it; returns the username. */
    private String register() throws Exception {
        // The time suffix keeps the username unique across runs.
        String name = "m" + System.nanoTime();
        click(R.id.register);
        set(R.id.username, name);
        set(R.id.firstname, "Ann");
        set(R.id.lastname, "Lee");
        set(R.id.pid, PID);
        set(R.id.career, "cook");
        set(R.id.dob, "15 - 06 - 1990");
        set(R.id.email, "ann@example.com");
        set(R.id.password, "secret1");
        set(R.id.password_confirm, "secret1");
        ((Spinner) page.findViewById(R.id.gender)).setSelection(1);
        click(R.id.submit_btn);
        waitForToast(R.string.dialog_profile_registered);
        return name;
    }

    private void signIn(String username, String password) throws Exception {
        set(R.id.username_txt, username);
        set(R.id.password_txt, password);
        click(R.id.login_btn);
        // Sign-in is done once the login layout is gone; a failed sign-in leaves it shown and the
        // wait does not end.
        StandIn.waitFor(() -> page.findViewById(R.id.login_layout).getVisibility() == View.GONE);
    }

    private void submitExpecting(int message) {
        // Clears earlier toasts so the check sees only this click's message.
        ShadowToast.reset();
        click(R.id.submit_btn);
        assertToast(message);
    }

    private void assertToast(int message) {
        assertEquals(page.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private void waitForToast(int message) throws Exception {
        StandIn.waitFor(() -> page.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    private SharedPreferences prefs() {
        // The file name must match the one the app writes, or the checks would read an empty file.
        return app.getSharedPreferences("App_Config", Context.MODE_PRIVATE);
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void set(int id, String value) {
        ((TextView) page.findViewById(id)).setText(value);
    }

    private void click(int id) {
        page.findViewById(id).performClick();
    }
}
