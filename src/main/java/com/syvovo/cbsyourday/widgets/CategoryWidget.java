/*
 * A vertical card for one Feed. The constructor styles the card and adds a title row from the
 * feed's name. Each addItem call appends one FlowItem preview whose click reports the item and its
 * position to the NavigationListener. Positions are counted from the children after the title, so
 * the first preview has no top margin and later ones do. A video item drops the card's side
 * padding and gives the title a left margin to keep its indent.
 */
package com.syvovo.cbsyourday.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.interfaces.NavigationListener;
import com.syvovo.cbsyourday.models.Feed;
import com.syvovo.cbsyourday.models.flow.Article;
import com.syvovo.cbsyourday.models.flow.FlowItem;
import com.syvovo.cbsyourday.network.Flow;

import java.util.Locale;

public class CategoryWidget extends LinearLayout {

    private Feed mFeed;
    private LayoutInflater mInflater;
    private int mPadding;

    private TextView mTitleView;
    private NavigationListener mNavigationListener;

    public CategoryWidget(Context context) {
        // Without a feed the title stays empty and getFeed returns null.
        this(context, null);
    }

    public CategoryWidget(Context context, Feed feed) {
        super(context);

        mFeed = feed;
        mInflater = LayoutInflater.from(context);

        // default layout attributes
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundResource(R.drawable.bg_widget);

        mPadding = getResources().getDimensionPixelSize(R.dimen.default_margin);
        setPadding(mPadding, mPadding, mPadding, mPadding);
        setOrientation(VERTICAL);

        // Title label
        mTitleView = new TextView(context);
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        // Half the card padding separates the title from the first item.
        titleLayoutParams.bottomMargin = mPadding / 2;
        mTitleView.setLayoutParams(titleLayoutParams);
        mTitleView.setTextColor(getResources().getColor(R.color.dark_blue));
        mTitleView.setTextSize(24);
        // Style 1 is bold, keeping the font family already on the view.
        mTitleView.setTypeface(mTitleView.getTypeface(), 1);
        if (mFeed != null)
            mTitleView.setText(mFeed.getName().toUpperCase(Locale.US));
        mTitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow, 0);
        mTitleView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.half_margin));
        addView(mTitleView);
    }

    public void setNavigationListener(NavigationListener listener) {
        mNavigationListener = listener;
    }

    public Feed getFeed() {
        return mFeed;
    }

    public void addItem(final FlowItem flowItem, boolean hideThumbnails) {
        // The title is child 0, so with the title and two items already added getChildCount is 3
        // and this item gets position 2. The value is captured for the click listener.
        final int position = getChildCount() - 1;

        Flow.FlowType flowType = flowItem.getFlowType();
        if (flowType == Flow.FlowType.ARTICLE) {
            // the first item always keeps its thumbnail
            boolean isThumbnailVisible = position != 0 && hideThumbnails ? false : true;
            ((Article) flowItem).setShowThumbnail(isThumbnailVisible);
        } else if (flowType == Flow.FlowType.VIDEO) {
            // Videos run edge to edge: only vertical padding remains, and the title's left margin
            // restores its indent. The padding change applies to every item in the card, not just
            // the video.
            setPadding(0, mPadding, 0, mPadding);
            LayoutParams layoutParams = (LayoutParams) mTitleView.getLayoutParams();
            layoutParams.leftMargin = mPadding;
            mTitleView.setLayoutParams(layoutParams);
        }

        View itemView = flowItem.generatePreview(mInflater, this);

        // set the preview values
        flowItem.setPreviewValues(itemView);

        if (position != 0) {
            // The cast relies on generatePreview having inflated with this layout as parent, so
            // the params are LinearLayout ones.
            LayoutParams layoutParams = (LayoutParams) itemView.getLayoutParams();
            layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.default_margin);
            itemView.setLayoutParams(layoutParams);
        }
        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after items are added still
                // receives their clicks.
                if (mNavigationListener != null) {
                    mNavigationListener.onFlowItemClicked(flowItem, position);
                }
            }
        });
        addView(itemView);
    }

}
