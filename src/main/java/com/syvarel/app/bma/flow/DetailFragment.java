/*
 * Shows one event or news item. newInstance stores the id and a news flag in the arguments, which
 * survive recreation. onCreateView inflates the layout and starts DetailTask, which fetches the
 * item on a background thread and then fills the title, detail, reference and image on the main
 * thread.
 */
package com.syvarel.app.bma.flow;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syvarel.app.bma.R;
import com.syvarel.app.bma.app.CctvFragment;
import com.syvarel.app.bma.connector.SoapConnector;
import com.syvarel.app.bma.model.Event;
import com.syvarel.app.bma.model.News;

/**
 * The detail of one event or news item: headline, image, detail and reference.
 */
public class DetailFragment extends CctvFragment {

    private View view;

    public static DetailFragment newInstance(String id, boolean news) {
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putBoolean("news", news);
        DetailFragment fragment = new DetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        view = inflater.inflate(R.layout.detail, viewGroup, false);
        new DetailTask().execute(getArguments().getString("id"));
        return view;
    }

    /**
     * Both branches pack the shown fields in one fixed order: headline, detail, reference, image
     * path. onPostExecute reads them by those indexes, so any change must be made in all three
     * places.
     */
    private class DetailTask extends AsyncTask<String, Void, String[]> {
        @Override
        protected String[] doInBackground(String... ids) {
            // The news flag decides which connector call runs, and each call looks the item up by
            // the same id.
            if (getArguments().getBoolean("news")) {
                News news = SoapConnector.getNews(ids[0]);
                return news == null ? null : new String[]{news.getHeadline(), news.getDetail(), news.getRefer(), news.getImagePath()};
            }
            Event event = SoapConnector.getEvent(ids[0]);
            return event == null ? null : new String[]{event.getHeadline(), event.getDetail(), event.getRefer(), event.getImagePath()};
        }

        @Override
        protected void onPostExecute(String[] result) {
            // A null result, from a lookup that returned null, leaves the layout empty. A null
            // activity means the page was left before the fetch ended, so its views are not
            // filled.
            if (result == null || getActivity() == null) {
                return;
            }
            ((TextView) view.findViewById(R.id.title)).setText(result[0]);
            ((TextView) view.findViewById(R.id.detail)).setText(result[1]);
            ((TextView) view.findViewById(R.id.refer)).setText(result[2]);
            // Glide is bound to this fragment, so the image load follows the fragment's lifecycle.
            Glide.with(DetailFragment.this).load(result[3]).into((ImageView) view.findViewById(R.id.image));
        }
    }
}
