/*
 * Hides a floating action button while a vertical nested scroll inside a CoordinatorLayout moves
 * the content on, and shows it again when the scroll goes back. The decision uses only the
 * distance the scrolling view actually consumed.
 */
package me.targa.iptvbr.utils;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Hides the round button while the content scrolls down and shows it again when it scrolls up.
 */
public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

    /**
     * CoordinatorLayout creates a behavior named in a layout through this (Context, AttributeSet)
     * constructor, so it has to stay.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                                       View directTargetChild, View target, int axes, int type) {
        // Accepting every vertical scroll is what makes onNestedScroll reach this behavior at all;
        // any other axis falls back to the default decision.
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL
                || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        // A fling that is already at the end of the list consumes nothing, so it leaves the button
        // alone. The visibility check stops repeated scroll events from restarting the hide.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            // INVISIBLE, not GONE: CoordinatorLayout sends no nested scroll to a GONE child.
            child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            // Any state other than VISIBLE, including the INVISIBLE set above, comes back on an
            // upward scroll.
            child.show();
        }
    }
}
