/*
 * Switches the screen into the scan layout. It turns auto-connect on, hides the loading view, QR
 * code image and back button, and shows both hints and the send tip. It swaps the two mode
 * buttons' backgrounds and clickability and sets the root background and hint text. If the QR
 * panel is not already shown, it shows the panel and posts the activity's qrRefreshRunnable to run
 * after 200 ms. It mirrors EnterSendModeClickListener step for step with the opposite values.
 */
package unnamed;

import android.view.View;

import com.tencent.qlink.R;
import com.tencent.qlink.activity.QlinkRecvDefaultActivity;
import com.tencent.qlink.service.QlinkProxyForQQ;

public class EnterRecvModeClickListener implements View.OnClickListener {

    final QlinkRecvDefaultActivity activity;

    public EnterRecvModeClickListener(final QlinkRecvDefaultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        QlinkRecvDefaultActivity.setAutoConnect(this.activity, true);
        QlinkRecvDefaultActivity.getLoadingView(this.activity).setVisibility(View.GONE);
        QlinkRecvDefaultActivity.getSendModeButton(this.activity).setClickable(true);
        QlinkRecvDefaultActivity.getQrCodeImage(this.activity).setVisibility(View.GONE);
        QlinkRecvDefaultActivity.getRecvHint(this.activity).setVisibility(View.VISIBLE);
        QlinkRecvDefaultActivity.getSendModeButton(this.activity).setBackgroundResource(R.drawable.background_set_ap3);
        QlinkRecvDefaultActivity.getSendHint(this.activity).setVisibility(View.VISIBLE);
        // The receive-mode button is made unclickable while the send-mode button becomes
        // clickable, so only the other mode can be chosen next.
        QlinkRecvDefaultActivity.getRecvModeButton(this.activity).setClickable(false);
        QlinkRecvDefaultActivity.getSendTipView(this.activity).setVisibility(View.VISIBLE);
        QlinkRecvDefaultActivity.getBackToRecvButton(this.activity).setVisibility(View.GONE);

        QlinkRecvDefaultActivity.getRecvModeButton(this.activity).setBackgroundResource(R.drawable.background_set_ap4);
        QlinkRecvDefaultActivity.getRootView(this.activity).setBackgroundColor(this.activity.getResources().getColor(R.color.body_back_color));
        QlinkRecvDefaultActivity.getHintText(this.activity).setText("请扫描对方发文件时生成的二维码");

        if (!QlinkRecvDefaultActivity.isQrShown(this.activity)) {
            QlinkRecvDefaultActivity.getQrPanel(this.activity).setVisibility(View.VISIBLE);
            QlinkRecvDefaultActivity.getQrHandlerView(this.activity).postDelayed(this.activity.qrRefreshRunnable, 200L);
        }

        QlinkProxyForQQ.getInstance().reportEvent("0X8005CC8", 1);
    }
}
