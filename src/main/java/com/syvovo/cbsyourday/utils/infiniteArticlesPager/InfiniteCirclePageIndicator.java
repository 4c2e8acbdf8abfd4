/*
 * Draws one small circle per article in the attached ViewPager, centred horizontally, with the
 * current article's circle filled and the others outlined. When the adapter is an
 * InfinitePagerAdapter, the view counts only the real articles. It then folds the pager's position
 * into that range with a modulo, so the dots stay in step however far the pager has looped. It
 * redraws when a pager is attached and when a page is selected.
 */
package com.syvovo.cbsyourday.utils.infiniteArticlesPager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.syvovo.cbsyourday.R;

/**
 * A row of dots, one per article of an infinite pager, the current article's filled.
 */
public class InfiniteCirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;

    public InfiniteCirclePageIndicator(Context context) {
        this(context, null);
    }

    public InfiniteCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts 3 dp to pixels. The dot spacing and the view's height are both multiples of
        // this radius.
        mRadius = 3 * getResources().getDisplayMetrics().density;
        mFillPaint.setColor(ContextCompat.getColor(context, R.color.white));
        mStrokePaint.setColor(ContextCompat.getColor(context, R.color.white));
        mStrokePaint.setStyle(Paint.Style.STROKE);
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaches from the previous pager so that pager no longer triggers redraws here.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        invalidate();
    }

    /** The number of articles, not of repeated pages. */
    public int getCount() {
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        if (adapter instanceof InfinitePagerAdapter) {
            return ((InfinitePagerAdapter) adapter).getRealCount();
        }
        return adapter == null ? 0 : adapter.getCount();
    }

    /** The index of the article showing. */
    public int getCurrentPage() {
        int count = getCount();
        // Position 53 with 5 articles gives dot 3. With no pages it returns 0 and no dots are
        // drawn.
        return count == 0 ? 0 : mViewPager.getCurrentItem() % count;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is twice the diameter plus padding, for example 12 px at density 1 with no
        // padding. The width takes whatever the parent allows.
        int height = (int) (4 * mRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        float spacing = 4 * mRadius;
        // Places the first centre so the row is centred. With 3 dots, radius 3 and width 100 the
        // spacing is 12, and the centres fall at 38, 50 and 62.
        float x = (getWidth() - (count - 1) * spacing) / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++, x += spacing) {
            canvas.drawCircle(x, y, mRadius, i == getCurrentPage() ? mFillPaint : mStrokePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
