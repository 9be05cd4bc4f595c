/*
 * Lists the service's news. onCreateView inflates the page and starts NewsTask, which loads every
 * news item on a background thread. It then inflates one row per item into newsLayout, in the
 * list's order, with the headline, detail and thumbnail. A click on a row asks the host
 * CctvActivity to push that item's detail page.
 */
package com.syvarel.app.bma.flow;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syvarel.app.bma.R;
import com.syvarel.app.bma.app.CctvFragment;
import com.syvarel.app.bma.connector.SoapConnector;
import com.syvarel.app.bma.model.News;

import java.util.List;

/**
 * The info page: the service's news; a row opens its detail.
 */
public class InfoFragment extends CctvFragment {

    private LinearLayout newsLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View view = inflater.inflate(R.layout.info_list, viewGroup, false);
        newsLayout = view.findViewById(R.id.news_layout);
        new NewsTask().execute();
        return view;
    }

    private class NewsTask extends AsyncTask<Void, Void, List<News>> {
        @Override
        protected List<News> doInBackground(Void... voids) {
            return SoapConnector.listNews();
        }

        @Override
        protected void onPostExecute(List<News> list) {
            // If the fragment was detached before the load ended, no rows are built.
            if (getActivity() == null) {
                return;
            }
            // news is final so that each anonymous listener captures its own item, and each row
            // opens the item it shows.
            for (final News news : list) {
                // The parent is passed so that the row gets its layout params, and attachToRoot is
                // false so that addView below is the single place the row is attached.
                View view = getLayoutInflater().inflate(R.layout.info_item, newsLayout, false);
                ((TextView) view.findViewById(R.id.title)).setText(news.getHeadline());
                ((TextView) view.findViewById(R.id.description)).setText(news.getDetail());
                Glide.with(InfoFragment.this).load(news.getImagePath()).into((ImageView) view.findViewById(R.id.thumbnail));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getCctvActivity().openNewsDetail(news.getId());
                    }
                });
                newsLayout.addView(view);
            }
        }
    }
}
