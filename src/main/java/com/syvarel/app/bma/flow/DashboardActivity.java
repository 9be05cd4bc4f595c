/*
 * Chooses the dashboard's first page from the launch intent: extraPage picks the page fragment,
 * and an extraId on page 2 or 3 pushes the matching detail on top. Only the detail goes on the
 * back stack, so Back returns to that list page.
 */
package com.syvarel.app.bma.flow;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.syvarel.app.bma.R;
import com.syvarel.app.bma.app.CctvActivity;

/**
 * Hosts the pages that the landing opens: extraPage 1 map, 2 info, 3 events, 4 member. With
 * extraId (from a notification) page 2 opens that news item and page 3 that event.
 */
public class DashboardActivity extends CctvActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        // After a recreate the fragment manager restores the pages on its own, and adding them
        // again would stack a second copy.
        if (savedInstanceState != null) {
            return;
        }

        int page = getIntent().getIntExtra("extraPage", 1);
        String id = getIntent().getStringExtra("extraId");
        Fragment fragment;
        switch (page) {
            case 2:
                fragment = new InfoFragment();
                break;
            case 3:
                fragment = new EventListFragment();
                break;
            case 4:
                fragment = new MemberFragment();
                break;
            // Any other number falls back to the map, and so does a launch with no extraPage,
            // because the default is 1.
            default:
                fragment = new MapFragment();
                break;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.content_fragment, fragment).commit();

        if (id != null && page == 2) {
            openNewsDetail(id);
        } else if (id != null && page == 3) {
            openEventDetail(id);
        }
    }
}
