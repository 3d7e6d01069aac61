package com.britezo.alphashow.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull-to-refresh around the device list; the pull gesture is SwipeRefreshLayout's own.
 */
public class RefreshLayout extends SwipeRefreshLayout {
    public interface RefreshListener {
        void onRefresh();
    }

    private RefreshListener listener;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * id is the caller's id for this layout (0 from DevScanActivity); it is not used here.
     */
    public void setRefreshListener(RefreshListener listener, int id) {
        this.listener = listener;
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                RefreshLayout.this.listener.onRefresh();
            }
        });
    }

    /**
     * Shows the spinner and runs a refresh, as a pull would. Before any listener is set (Bluetooth
     * still off), only the spinner shows.
     */
    public void startRefreshing() {
        setRefreshing(true);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    public void finishRefreshing() {
        setRefreshing(false);
    }
}
