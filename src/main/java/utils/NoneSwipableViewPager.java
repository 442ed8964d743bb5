/*
 * A ViewPager that the user cannot swipe. Both touch handlers return false, so pages change only
 * when code selects them. The constructor and setScrollAnimation place a SpeedScroller into
 * ViewPager's private mScroller field by reflection. That scroller ignores the duration ViewPager
 * asks for and uses 0 ms, an instant jump, or 350 ms with a decelerating curve when animation is
 * on. If the field cannot be set, the error is printed and ViewPager's own scroller stays in use.
 */
package utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * ViewPager that ignores touch swipes. Page changes scroll instantly
 * unless scroll animation is enabled.
 */
public class NoneSwipableViewPager extends ViewPager {

    public NoneSwipableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMyScroller(false);
    }

     private void setMyScroller(boolean animated) {
        // Replaces ViewPager's internal scroller through reflection.
        try {
            // The field is looked up by name on ViewPager.class. If it is not found,
            // NoSuchFieldException is caught below.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);

            if (animated) {
                SpeedScroller scroller = new SpeedScroller(getContext(), animated);
                mScroller.set(this, scroller);
            } else {
                SpeedScroller scroller = new SpeedScroller(getContext());
                mScroller.set(this, scroller);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call installs a fresh scroller, which applies to page changes started after the call.
     */
    public void setScrollAnimation(boolean animated) {
        setMyScroller(animated);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false keeps the pager from claiming drags, so child views still receive
        // touches; onTouchEvent returning false means the pager never handles a gesture itself.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public class SpeedScroller extends Scroller {
        /**
         * The default is false, so the one-argument constructor gives instant page changes.
         */
        private boolean durationEnabled = false;

        public SpeedScroller(Context context) {
            super(context, new DecelerateInterpolator());
        }

        public SpeedScroller(Context context, boolean durationEnabled) {
            super(context, new DecelerateInterpolator());
            this.durationEnabled = durationEnabled;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Example: with animation on, a page change that ViewPager would time at 600 ms takes
            // 350 ms; with it off, a duration of 0 moves the page at once.
            super.startScroll(startX, startY, dx, dy, durationEnabled ? 350 : 0);
        }
    }
}
