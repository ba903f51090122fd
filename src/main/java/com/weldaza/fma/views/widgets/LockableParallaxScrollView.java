package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * A ScrollView whose scrolling can be switched off (while a map inside it takes the touches), and
 * whose first view scrolls at half speed behind the rest of the content.
 */
public class LockableParallaxScrollView extends ScrollView {

    /**
     * Scrolled 200 px, the first view is moved down 100 px, so it rises only 100 px on screen.
     */
    private static final float PARALLAX_FACTOR = 0.5f;

    private boolean scrollingEnabled = true;

    public LockableParallaxScrollView(Context context) {
        super(context);
    }

    public LockableParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LockableParallaxScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Both overrides are needed. With scrolling off, the view neither takes touches from its
        // children nor scrolls on touches they leave unconsumed.
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollingEnabled && super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View parallaxView = getParallaxView();
        if (parallaxView != null) {
            parallaxView.setTranslationY(t * PARALLAX_FACTOR);
        }
    }

    /** The first view of the scrolled content, if the content is a view group. */
    private View getParallaxView() {
        // Parallax applies only when the content is a view group with at least one child;
        // otherwise nothing moves.
        if (getChildCount() > 0 && getChildAt(0) instanceof ViewGroup) {
            ViewGroup content = (ViewGroup) getChildAt(0);
            if (content.getChildCount() > 0) {
                return content.getChildAt(0);
            }
        }
        return null;
    }
}
