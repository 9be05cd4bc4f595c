/*
 * Landing menu screen. On creation it makes sure a user id is stored, using the "nouser" marker
 * when none is, and applies the app locale before inflating the layout. It then downloads a popup
 * image and starts three parallel fetches that refill the app-wide area, zone and event-type
 * lists. Each start and resume rereads the stored user id. For a signed-in user it sends the push
 * token, forwards notification extras to DashboardActivity, and fetches unread counts for the info
 * and event badges and the launcher icon badge. The UserId field is the state these steps share,
 * and it is rewritten from preferences by onStart and GetGcmCount.
 */
package com.syvarel.app.bma.flow;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.syvarel.app.bma.R;
import me.leolin.shortcutbadger.ShortcutBadger;
import com.syvarel.app.bma.app.CctvActivity;
import com.syvarel.app.bma.connector.SoapConnector;
import com.syvarel.app.bma.model.Area;
import com.syvarel.app.bma.model.Gcm;
import com.syvarel.app.bma.model.Type;
import com.syvarel.app.bma.model.Zone;
import com.syvarel.app.bma.utils.ConnectionHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class MenuActivity extends CctvActivity {

    private Context context;

    private TextView infoCount;
    private TextView eventCount;
    /**
     * Preference file name and keys; onCreate, onStart, GetToken and GetGcmCount all read the same
     * file, so renaming one breaks the link between the screens that write and read it.
     */
    final String P_NAME = "App_Config";
    final String USERID = "UserId";
    final String USERNAME = "UserName";
    final String PASSWORD = "Password";
    final String USER_TOKEN = "UserToken";

    /**
     * Holds either a real member id or the "nouser" marker; every server call in this class is
     * guarded by comparing against that marker string.
     */
    private String UserId = null;

    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Configuration config = new Configuration();
        if (config.locale == null)
            config.locale = new Locale("th", "TH");

        SharedPreferences prefs = getSharedPreferences(P_NAME, MODE_PRIVATE);
        editor = prefs.edit();
        // An absent key yields null, so a first launch stores the no-user marker.
        UserId = prefs.getString(USERID, null);
        if (UserId == null) {
            editor.putString(USERID, "nouser");
        }
        // commit writes synchronously, so the marker is already stored when onStart reads the same
        // key right after onCreate.
        editor.commit();


        // The locale must be applied before setContentView so that the inflated layout picks up
        // strings from the chosen locale's resources.
        this.getApp().setLocale(config.locale);
        getResources().updateConfiguration(config, getResources()
                .getDisplayMetrics());
        setContentView(R.layout.landing);


        // Pads the root by the system bar insets so content clears the status and navigation bars;
        // setThai and setEnglish reattach this listener because each new setContentView replaces
        // the view it was set on.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.landing), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0,insets.top,0, insets.bottom);
            return windowInsets;
        });

        // popup image: renovate first, PR as fallback
        ImageView imageView = new ImageView(this);
        // THREAD_POOL_EXECUTOR lets the popup download and the three list fetches below run in
        // parallel instead of queuing on AsyncTask's default serial executor.
        new GetPopupRenovateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "http://bmatraffic.com/images/popup/renovate.jpg", imageView);

        new GetAreaList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new GetZoneList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new GetEventTypeList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Shows the downloaded image full-screen in an untitled dialog with a transparent background;
     * setCancelable(false) keeps the back key and outside touches from closing it, and unlike
     * showImagePR no touch listener is attached.
     */
    public void showImageRenovate(ImageView imv) {
        final Dialog builder = new Dialog(this);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });

        builder.setCancelable(false);

        // The ImageView is created in onCreate with no parent, which addContentView needs in order
        // to attach it.
        builder.addContentView(imv, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        builder.show();

    }


    /**
     * Same popup as showImageRenovate, except that touching the image closes it.
     */
    public void showImagePR(ImageView imv) {
        final Dialog builder = new Dialog(this);
        builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });

        // a touch on the image closes the popup
        imv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Both the down and up events dismiss the dialog and return true, so the touch is
                // consumed; other actions such as moves fall through and return false.
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        builder.dismiss();
                        return true;
                    case MotionEvent.ACTION_UP:
                        builder.dismiss();
                        return true;
                    default:
                        break;
                }

                return false;
            }
        });

        builder.addContentView(imv, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        builder.show();

    }


    /**
     * Parameters are the image address as a String and the target ImageView, in that order. A
     * progress dialog covers the download. A failed fetch (IOException) or an undecodable stream
     * (decodeStream returns null) both yield null, which chains to GetPopupPRTask with the same
     * ImageView.
     */
    private class GetPopupRenovateTask extends AsyncTask<Object, Void, Bitmap> {

        private ImageView imageView;
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(MenuActivity.this, "", "Get information...");
        }

        @Override
        protected Bitmap doInBackground(Object... objects) {
            // The field is set on the worker thread but read only in onPostExecute, which
            // AsyncTask runs on the UI thread after doInBackground returns.
            imageView = (ImageView) objects[1];
            try {
                HttpURLConnection conn = (HttpURLConnection) ConnectionHelper.encodeUrlWithThaiChar((String) objects[0]).openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                conn.disconnect();
                return bitmap;
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            dialog.dismiss();
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                showImageRenovate(imageView);
            } else {
                // The fallback reuses the same ImageView, which is still unattached because the
                // first popup was never shown.
                new GetPopupPRTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "http://bmatraffic.com/images/popup/pr.jpg", imageView);
            }
        }
    }


    /**
     * Same two parameters and download steps as GetPopupRenovateTask. There is no further
     * fallback, so a null bitmap here means no popup is shown at all.
     */
    private class GetPopupPRTask extends AsyncTask<Object, Void, Bitmap> {

        private ImageView imageView;
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(MenuActivity.this, "", "Get information...");
        }

        @Override
        protected Bitmap doInBackground(Object... objects) {
            imageView = (ImageView) objects[1];
            try {
                HttpURLConnection conn = (HttpURLConnection) ConnectionHelper.encodeUrlWithThaiChar((String) objects[0]).openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream is = conn.getInputStream();
                return BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            dialog.dismiss();
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                showImagePR(imageView);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (!"nouser".equals(UserId)) {
            clearDash();
            GetToken();
            GetGcmCount();
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Maps the clicked view's id to the DashboardActivity page: map 1, info 2, event 3, member 4.
     * Any other id starts the dashboard without an extraPage extra. The counts are refreshed
     * afterwards for a signed-in user.
     */
    public void open(View view) {
        Intent intent = new Intent(this, DashboardActivity.class);
        switch (view.getId()) {
            case R.id.map_btn:
                intent.putExtra("extraPage", 1);
                break;
            case R.id.info_btn:
                intent.putExtra("extraPage", 2);
                break;
            case R.id.event_btn:
                intent.putExtra("extraPage", 3);
                break;
            case R.id.member_btn:
                intent.putExtra("extraPage", 4);
                break;
            default:
                break;
        }
        startActivity(intent);
        if (!"nouser".equals(UserId)) {
            clearDash();
            GetGcmCount();
        }
    }

    /* *
     * Function to show settings alert dialog On pressing Settings button will
     * launch Settings Options
     */
    public boolean EnableGPS() {
        // Returns true when the GPS provider is enabled. Otherwise it shows the location dialog
        // and returns false at once, because the dialog does not block; the settings button opens
        // the system location settings, and only the cancel button dismisses the dialog.
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        final Dialog dialog = new Dialog(this);

        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {


            dialog.setContentView(R.layout.dialog_location);
            TextView txt = (TextView) dialog.findViewById(R.id.warning_gps);
            // The title reuses the warning text defined in the dialog layout, so it follows the
            // current locale.
            dialog.setTitle(txt.getText().toString());
            dialog.findViewById(R.id.cancel_gps).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.findViewById(R.id.setting_gps).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });

            dialog.show();

        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The member may have signed in or out on the member page since onCreate.
        UserId = getSharedPreferences(P_NAME, MODE_PRIVATE).getString(USERID, "");

        if (!"nouser".equals(UserId)) {
            clearDash();
            GetToken();
            GetNotification();
        }
        // Runs for signed-out users too, because GetGcmCount is what hides the badges in that
        // case.
        GetGcmCount();
    }

    private void clearDash() {
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent intent2 = new Intent(this, MenuActivity.class);
        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Forwards a notification that launched this activity. Both "Type_new" and "Id_new" extras
     * must be present. Type 1 opens dashboard page 2 (info) and type 2 opens page 3 (event), each
     * carrying the id as "extraId"; any other type starts the dashboard with no page extra.
     */
    private void GetNotification() {

        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            String Type = bundle.getString("Type_new");
            String Id = bundle.getString("Id_new");

            if ((Type != null) && (Id != null)) {
                Intent intent = new Intent(this, DashboardActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("extraId", Id);
                // Type arrives as a string; a non-numeric value makes parseInt throw
                // NumberFormatException.
                if ((Integer.parseInt(Type) == 1)) {
                    intent.putExtra("extraPage", 2);
                } else if ((Integer.parseInt(Type) == 2)) {
                    intent.putExtra("extraPage", 3);
                }

                // The extras are removed from this activity's intent so that a later onStart does
                // not open the same notification again.
                getIntent().removeExtra("Type_new");
                getIntent().removeExtra("Id_new");
                if (!"nouser".equals(UserId)) {
                    GetGcmCount();
                }
                startActivity(intent);
            }

        }
    }

    /**
     * Sends the current UserId with the stored push token; when no token is stored, the token sent
     * is "". SendTokenTask has no onPostExecute, so the returned Boolean is not used.
     */
    private void GetToken() {
        String token = getSharedPreferences(P_NAME, MODE_PRIVATE).getString(USER_TOKEN, "");
        new SendTokenTask().execute(UserId, token);
    }

    private class SendTokenTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... strings) {
            return SoapConnector.sendTokenNoti(strings[0], strings[1]);
        }
    }

    /**
     * Rereads UserId from preferences, so a sign-in or sign-out made elsewhere takes effect here.
     * A missing key reads as "" and so is treated as a user; "nouser" hides both badges instead of
     * fetching.
     */
    private void GetGcmCount() {
        SharedPreferences prefs = getSharedPreferences(P_NAME, MODE_PRIVATE);
        UserId = prefs.getString(USERID, "");
        if (!"nouser".equals(UserId)) {
            new GetGcmTask().execute(UserId);
        } else {
            notiCountHide();
        }
    }


    /**
     * Switches to Thai and re-inflates the landing layout. The new badge views start from their
     * layout defaults, so GetGcmCount is called to fill them again.
     */
    public void setThai(View v) {
        Configuration config = new Configuration();
        config.locale = new Locale("th", "TH");
        this.getApp().setLocale(config.locale);

        getResources().updateConfiguration(config, getBaseContext().getResources()
                .getDisplayMetrics());

        setContentView(R.layout.landing);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.landing), (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(0,insets.top,0, insets.bottom);
            return windowInsets;
        });

        GetGcmCount();
    }

    /**
     * English counterpart of setThai, with the same re-inflate, insets and badge refresh steps.
     */
    public void setEnglish(View v) {
        Configuration config = new Configuration();
        config.locale = Locale.ENGLISH;
        this.getApp().setLocale(config.locale);
        getResources().updateConfiguration(config, getBaseContext().getResources()
                .getDisplayMetrics());
        setContentView(R.layout.landing);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.landing), (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(0,insets.top,0, insets.bottom);
            return windowInsets;
        });

        GetGcmCount();

    }


    /**
     * The views are looked up again because setThai and setEnglish may have replaced the ones
     * looked up earlier.
     */
    private void notiCountHide() {
        infoCount = (TextView) findViewById(R.id.info_count);
        eventCount = (TextView) findViewById(R.id.event_count);
        infoCount.setVisibility(View.GONE);
        eventCount.setVisibility(View.GONE);
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.0, dp2px(7) = (int)(14 + 0.5)
     * = 14; at density 1.5 it gives (int)(10.5 + 0.5) = 11.
     */
    public int dp2px(int dp) {
        final float scale = getResources().getDisplayMetrics().density;
        int padding_in_px = (int) (dp * scale + 0.5f);
        return padding_in_px;
    }


    /**
     * Fetches the unread counts for UserId in the background, then on the UI thread writes them
     * into the info and event badges and the launcher icon badge. A null result leaves every badge
     * unchanged.
     */
    private class GetGcmTask extends AsyncTask<String, Void, Gcm> {
        @Override
        protected Gcm doInBackground(String... strings) {
            return SoapConnector.getGcm(strings[0]);
        }

        @Override
        protected void onPostExecute(Gcm gcm) {
            // The views are looked up on the UI thread on every run, so after setThai or
            // setEnglish re-inflate the layout, the counts land in the new views.
            infoCount = (TextView) findViewById(R.id.info_count);
            eventCount = (TextView) findViewById(R.id.event_count);
            if (gcm != null) {
                infoCount.setText(gcm.getNotiPublicCount());
                eventCount.setText(gcm.getNotiEventCount());

                // The launcher badge is cleared first and set again only when the total is
                // positive, so a total of zero leaves the icon without a badge.
                ShortcutBadger.removeCount(MenuActivity.this);
                // The counts arrive as numeric strings; for example, "3" and "12" give sum_all =
                // 15.
                int sum_all = Integer.parseInt(gcm.getNotiPublicCount()) + Integer.parseInt(gcm.getNotiEventCount());

                if (Integer.parseInt(gcm.getNotiPublicCount()) > 0) {
                    // Padding and text size depend on the digit count: one digit such as "5" gets
                    // 7dp sides at 11sp, two digits such as "12" get 4/5dp sides at 11sp, and
                    // three or more get tighter sides at 9sp.
                    if (gcm.getNotiPublicCount().length() == 1) {
                        infoCount.setPadding(dp2px(7), dp2px(3), dp2px(7), dp2px(3));
                        infoCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    } else if (gcm.getNotiPublicCount().length() == 2) {
                        infoCount.setPadding(dp2px(4), dp2px(3), dp2px(5), dp2px(3));
                        infoCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    } else {
                        infoCount.setPadding(dp2px(4), dp2px(5), dp2px(4), dp2px(5));
                        infoCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
                    }
                    infoCount.setVisibility(View.VISIBLE);
                } else {
                    infoCount.setVisibility(View.GONE);
                }

                if (Integer.parseInt(gcm.getNotiEventCount()) > 0) {
                    // Same digit-count sizing as the info badge above, applied to the event count.
                    if (gcm.getNotiEventCount().length() == 1) {
                        eventCount.setPadding(dp2px(7), dp2px(3), dp2px(7), dp2px(3));
                        eventCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    } else if (gcm.getNotiEventCount().length() == 2) {
                        eventCount.setPadding(dp2px(4), dp2px(3), dp2px(5), dp2px(3));
                        eventCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                    } else {
                        eventCount.setPadding(dp2px(4), dp2px(5), dp2px(4), dp2px(5));
                        eventCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
                    }
                    eventCount.setVisibility(View.VISIBLE);
                } else {
                    eventCount.setVisibility(View.GONE);
                }

                if (sum_all > 0) {
                    ShortcutBadger.applyCount(MenuActivity.this, sum_all);
                }
            }
        }
    }

    /**
     * Reloads the zone list shared through getApp(); it is started from onCreate alongside the
     * area and event-type fetches.
     */
    private class GetZoneList extends AsyncTask<Void, Void, List<Zone>> {
        @Override
        protected List<Zone> doInBackground(Void... voids) {
            return SoapConnector.listZones();
        }

        @Override
        protected void onPostExecute(List<Zone> list) {
            if (list != null) {
                // Replaces the app-wide list. A null result from a failed fetch leaves the list
                // unchanged.
                getApp().getZones().clear();
                getApp().getZones().addAll(list);
            }
        }
    }

    /**
     * Same replace-on-success rule as GetZoneList, applied to the app-wide event-type list.
     */
    private class GetEventTypeList extends AsyncTask<Void, Void, List<Type>> {
        @Override
        protected List<Type> doInBackground(Void... voids) {
            return SoapConnector.listEventTypes();
        }

        @Override
        protected void onPostExecute(List<Type> list) {
            if (list != null) {
                getApp().getEventTypes().clear();
                getApp().getEventTypes().addAll(list);
            }
        }
    }

    /**
     * Same replace-on-success rule as GetZoneList, applied to the app-wide area list.
     */
    private class GetAreaList extends AsyncTask<Void, Void, List<Area>> {
        @Override
        protected List<Area> doInBackground(Void... voids) {
            return SoapConnector.listAreas();
        }

        @Override
        protected void onPostExecute(List<Area> list) {
            if (list != null) {
                getApp().getAreas().clear();
                getApp().getAreas().addAll(list);
            }
        }
    }
}
