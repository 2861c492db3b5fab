/*
 * A ListView that listens to its own scrolling and forwards every onScroll to a single
 * IScrollChangedLis, adding the scroll state last seen in onScrollStateChanged.
 */
package com.tencent.qlink.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView that reports each scroll, with the last scroll state, to one IScrollChangedLis.
 */
public class QlinkXListView extends ListView implements AbsListView.OnScrollListener {

    public interface IScrollChangedLis {
        void onScrollChanged(int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollState);
    }

    private IScrollChangedLis scrollChangedLis;

    /**
     * Starts idle, so any scroll reported before the first state change passes SCROLL_STATE_IDLE.
     */
    private int scrollState = SCROLL_STATE_IDLE;

    public QlinkXListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The list registers itself as its scroll listener; a later setOnScrollListener call by
        // other code would replace it and end the forwarding.
        super.setOnScrollListener(this);
    }

    public void setScrollChangedLis(IScrollChangedLis lis) {
        this.scrollChangedLis = lis;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (scrollChangedLis != null) {
            scrollChangedLis.onScrollChanged(firstVisibleItem, visibleItemCount, totalItemCount, scrollState);
        }
    }
}
