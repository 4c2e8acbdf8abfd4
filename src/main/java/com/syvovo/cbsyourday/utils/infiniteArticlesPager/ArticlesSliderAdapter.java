/*
 * Supplies a ViewPager with one ArticlePagerFragment per article, which FragmentStatePagerAdapter
 * creates as pages are needed. The context, article list and navigation listener are set after
 * construction and must be in place before pages are built or tapped. getItem reads the screen
 * width from the context, and taps are forwarded to the listener with the article and its
 * position.
 */
package com.syvovo.cbsyourday.utils.infiniteArticlesPager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;

import com.syvovo.cbsyourday.fragments.ArticlePagerFragment;
import com.syvovo.cbsyourday.interfaces.NavigationListener;
import com.syvovo.cbsyourday.models.flow.Article;
import com.syvovo.cbsyourday.utils.SystemUtils;

import java.util.ArrayList;

public class ArticlesSliderAdapter extends FragmentStatePagerAdapter {

    private Context mContext;
    private ArrayList<Article> mArticles = new ArrayList<>();
    private NavigationListener mNavigationListener;

    public ArticlesSliderAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setArticles(ArrayList<Article> articles) {
        // The list is kept by reference, not copied, and the page count follows its size.
        this.mArticles = articles;
    }

    public void setContext(Context context) { this.mContext = context; }
    public Context getContext() { return this.mContext; }

    public void setNavigationListener(NavigationListener navigationListener) {
        this.mNavigationListener = navigationListener;
    }

    private View.OnClickListener getArticleDLClickListener(final int position) {

        View.OnClickListener articleClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The article is looked up when the tap happens, using the captured position, so
                // it reflects the list at that moment.
                Article article = mArticles.get(position);
                mNavigationListener.onFlowItemClicked(article, position);
            }
        };

        return articleClickListener;

    }

    @Override
    public Fragment getItem(int position) {
        final Article article = mArticles.get(position);
        // The image is requested at one third of the screen width in pixels; for example, a 1080
        // px screen asks for 360.
        ArticlePagerFragment articlePagerFragment = ArticlePagerFragment.newInstance(article.getImgSource(SystemUtils.getScreenWidth(getContext()) / 3), article.getTitle());
        articlePagerFragment.setClickListener(getArticleDLClickListener(position));
        return articlePagerFragment;
    }

    @Override
    public int getCount() {
        return this.mArticles.size();
    }



}
