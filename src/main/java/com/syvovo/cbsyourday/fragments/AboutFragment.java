/*
 * Builds the About screen as a one-section list whose header shows the app's version name and
 * whose rows open legal pages, store links or a child fragment. initializeListItems gives a
 * SectionAdapter a map from section title to items, and the adapter draws section and item rows
 * through one shared holder class. The click listener routes each row by what it holds. Fragment
 * rows and plain http links are added to about_fragment_container with a back-stack entry, so the
 * back key removes them; every other link leaves the app through a VIEW intent.
 */
package com.syvovo.cbsyourday.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.syvovo.cbsyourday.SyvoVoApplication;
import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.utils.RemoteConfigHelper;
import com.syvovo.cbsyourday.widgets.SectionAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class AboutFragment extends BaseFragment {

    /**
     * View holder for the section and item rows of the list.
     */
    static class ViewHolder {
        /**
         * A holder made by getSectionView fills only this field, and one made by getItemView fills
         * only titleTextView, so a holder is usable only for the row kind that created it.
         */
        private TextView sectionTextView;
        private TextView titleTextView;
    }

    /**
     * Each row holds either a URL or a fragment: each constructor sets one and nulls the other,
     * and the click handler tests the fragment first.
     */
    private class AboutItem {
        private Fragment mFragment;
        private String mItemUrl;
        private String mTitle;

        public AboutItem(String title, String itemUrl) {
            mTitle = title;
            mItemUrl = itemUrl;
            mFragment = null;
        }

        public AboutItem(String title, Fragment fragment) {
            mTitle = title;
            mItemUrl = null;
            mFragment = fragment;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getItemUrl() {
            return mItemUrl;
        }
        public Fragment getFragment() { return mFragment; }
    }

    @Override
    public String getActionBarTitle() {
        return SyvoVoApplication.getContext().getString(R.string.about);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        ListView lv_AboutList = ButterKnife.findById(view, R.id.listview_about);
        lv_AboutList.setHeaderDividersEnabled(false);
        lv_AboutList.setAdapter(new SectionAdapter<AboutItem>(getActivity(), initializeListItems()) {
            @Override
            public View getSectionView(int position, View convertView, ViewGroup parent, String section) {
                // convertView is null when the list has no row to recycle; the new row stores its
                // holder as the tag, so later binds skip findViewById.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.about_section, parent, false);
                    ViewHolder holder = new ViewHolder();
                    holder.sectionTextView = (TextView) convertView.findViewById(R.id.textview_about_section);
                    convertView.setTag(holder);
                }

                ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.sectionTextView.setText(section);
                return convertView;
            }

            @Override
            public View getItemView(int position, View convertView, ViewGroup parent, AboutItem item) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.about_item, parent, false);
                    ViewHolder holder = new ViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(R.id.textview_about_title);
                    convertView.setTag(holder);
                }

                ViewHolder holder = (ViewHolder) convertView.getTag();
                holder.titleTextView.setText(item.getTitle());
                return convertView;
            }
        });

        lv_AboutList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Casts the tapped row's adapter entry to AboutItem.
                AboutItem item = (AboutItem) adapterView.getItemAtPosition(i);
                if (item.getFragment() != null) {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // Using add rather than replace keeps this list under the new fragment, and
                    // addToBackStack lets the back key pop it.
                    fm.beginTransaction()
                      .addToBackStack(null)
                      .add(R.id.about_fragment_container, item.getFragment())
                      .commit();
                } else {
                    Uri uri = Uri.parse(item.getItemUrl());

                    // The match is exact and case-sensitive, so only plain http links open in
                    // WebViewFragment, while https and market links fall through to the external
                    // intent.
                    if (uri.getScheme().equals("http")) {
                        WebViewFragment fragment = WebViewFragment.newInstance(uri.toString(), item.getTitle());
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        fm.beginTransaction()
                                .addToBackStack(null)
                                .add(R.id.about_fragment_container, fragment)
                                .commit();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException  anf) {
                            // if there is no market or browser to handle
                            // intent, open it in Play market
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));
                        }
                    }
                }
            }
        });
        return view;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_about;
    }

    /**
     * Returns a map whose single key is the about_header string formatted with the version name
     * and whose value is the six URL rows in display order; LinkedHashMap keeps that insertion
     * order for the adapter.
     */
    private LinkedHashMap<String, ArrayList<? extends AboutItem>> initializeListItems() {
        LinkedHashMap<String, ArrayList<? extends AboutItem>> items = new LinkedHashMap<>();
        ArrayList aboutItems = new ArrayList<>();

        // Two rows use fixed market links and four take their URLs from RemoteConfigHelper; on
        // click, each URL's scheme decides between in-app and external viewing.
        aboutItems.add(new AboutItem(getString(R.string.rate_this_app), "market://details?id=" + getActivity().getPackageName()));
        aboutItems.add(new AboutItem(getString(R.string.terms_of_service), RemoteConfigHelper.getTermsUrl()));
        aboutItems.add(new AboutItem(getString(R.string.privacy_policy), RemoteConfigHelper.getPrivacyUrl()));
        aboutItems.add(new AboutItem(getString(R.string.mobile_user_agreement), RemoteConfigHelper.getMobileUserAgreementUrl()));
        aboutItems.add(new AboutItem(getString(R.string.video_services_policy), RemoteConfigHelper.getVideoServicesPolicyUrl()));
        aboutItems.add(new AboutItem(getString(R.string.other_apps), "market://search?q=pub:CBS+Local"));

        try {
            // Flag 0 requests no extra package data, since the header only needs versionName.
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            items.put(getString(R.string.about_header, pinfo.versionName), aboutItems);
            return items;
        } catch (PackageManager.NameNotFoundException e) {
            // When the lookup of this app's own package fails, the map stays empty, so the list
            // shows no section and no rows.
            e.printStackTrace();
            return items;
        }
    }

}
