/*
 * Scroll listener that fades the transfer activity's title as the header moves: the title alpha
 * follows the header's on-screen y position. It is set only while a positive fade height is
 * configured and a header view exists.
 */
package unnamed;

import com.tencent.qlink.activity.QlinkTransferActivity;
import com.tencent.qlink.widget.QlinkXListView;

public class TransferScrollListener implements QlinkXListView.IScrollChangedLis {
    final QlinkTransferActivity activity;
    public TransferScrollListener(QlinkTransferActivity act)
    {
        this.activity=act;
    }
    @Override
    public void onScrollChanged(int firstVisibleItem, int visibleItemCount, int totalItemCount,
                  int scrollState)
    {
        if(QlinkTransferActivity.getTitleFadeHeight(this.activity)>0)
        {
            float min_alpha=0.2f;
            float max_alpha=1.0f;
            // 头部位置从-20到渐变高度之间，透明度从0.2线性变到1.0
            float alphaStep=0.8f/(QlinkTransferActivity.getTitleFadeHeight(this.activity)+20);
            float alpha=min_alpha;
            if(QlinkTransferActivity.getHeaderView(this.activity)!=null)
            {
                // getLocationOnScreen writes x and y into the first two slots; only y is used.
                int[] location=new int[4];
                QlinkTransferActivity.getHeaderView(this.activity).getLocationOnScreen(location);
                // When the header is more than 20 pixels above the screen, the alpha is left at
                // its last value.
                if(location[1]<-20)
                {
                    return;
                }
                if(location[1]>QlinkTransferActivity.getTitleFadeHeight(this.activity))
                {
                    QlinkTransferActivity.setTitleAlpha(this.activity,max_alpha);
                    return;
                }
                alpha+=(alphaStep*(location[1]+20));

                QlinkTransferActivity.setTitleAlpha(this.activity,alpha);
            }
        }
    }
}
