package com.britezo.alphashow.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class RefreshLayout extends SwipeRefreshLayout {
    public interface RefreshListener {
        void onRefresh();
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRefreshListener(RefreshListener listener, int id) {
    }

    public void startRefreshing() {
    }

    public void finishRefreshing() {
    }
}
