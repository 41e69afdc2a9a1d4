/*
 * A SwipeRefreshLayout that asks its listener whether the list can still scroll up, which decides
 * when a pull refreshes.
 */
package com.callebex.redirector2;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    public interface OnChildScrollUpListener {
        boolean canChildScrollUp();
    }

    private OnChildScrollUpListener mListener;

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChildScrollUpListener(OnChildScrollUpListener listener) {
        mListener = listener;
    }

    @Override
    public boolean canChildScrollUp() {
        return mListener != null ? mListener.canChildScrollUp() : super.canChildScrollUp();
    }
}
