/*
 * A ViewPager whose touch paging can be turned off, and which copies the selected page into a
 * static field shared by every instance. Other screens can read that field without a reference to
 * the pager.
 */
package com.elrotia.noellay.photopette.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    /**
     * The page shown now; MeasurementSettingFragment acts on the device trigger only on page 0.
     */
    public static int currentPosition = 0;
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A new pager starts on page 0.
        currentPosition = 0;
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
            }
        });
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With paging off, both this and onInterceptTouchEvent return false, so swipes go to child
        // views and the page changes only through code.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
