/*
 * One page of an article pager, showing an image and a title taken from its arguments and passing
 * taps to an optional listener. newInstance stores the image URL and title in the bundle.
 * onCreateView reads them back, rewrites an "http:" URL to "https:" and loads the image through
 * SystemUtils. setClickListener has an effect only if it is called before onCreateView, which is
 * the one place the listener is attached.
 */
package com.syvovo.cbsyourday.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.utils.SystemUtils;

public class ArticlePagerFragment extends Fragment {

    private static final String BUNDLE_IMAGE_URL = "bundle.image_url";
    private static final String BUNDLE_TITLE = "bundle.title";

    /**
     * Held only in this field and not in the bundle, so an instance recreated from its arguments
     * starts with no listener.
     */
    private View.OnClickListener mClickListener;

    public static ArticlePagerFragment newInstance(String mediumUrl, String title) {
        ArticlePagerFragment fragment = new ArticlePagerFragment();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_IMAGE_URL, mediumUrl);
        bundle.putString(BUNDLE_TITLE, title);
        fragment.setArguments(bundle);
        return fragment;
    }

    private String getImageUrl() {
        return getArguments().getString(BUNDLE_IMAGE_URL);
    }

    private String getTitle() {
        return getArguments().getString(BUNDLE_TITLE);
    }

    public void setClickListener(View.OnClickListener listener) {
        mClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.viewpager_article_item, container, false);

        TextView titleTextView = ButterKnife.findById(view, R.id.textview_viewpager_article);
        titleTextView.setText(getTitle());

        // turn "http" image urls into "https" ones
        String imageUrl;
        if (getImageUrl().startsWith("http:")) {
            String httpsUrl = getImageUrl().substring(0, 4) + "s" + getImageUrl().substring(4, getImageUrl().length());
            imageUrl = httpsUrl;
        } else {
            imageUrl = getImageUrl();
        }

        ImageView imageView = ButterKnife.findById(view, R.id.imageview_viewpager_article);
        SystemUtils.loadImageIntoImageView(getActivity().getApplicationContext(), imageUrl, imageView);

        if (mClickListener != null)
            view.setOnClickListener(mClickListener);

        return view;
    }
}
