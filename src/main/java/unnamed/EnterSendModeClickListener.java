/*
 * Switches the screen into the QR-showing layout, the reverse of EnterRecvModeClickListener. It
 * turns auto-connect off, hides the QR panel and shows the loading view, QR code image and
 * back-to-receive button. It hides both hints and the send tip, swaps the mode buttons'
 * backgrounds and clickability, sets the alternate root background colour and reports an event.
 * Unlike the receive path, it touches neither the hint text nor the QR refresh runnable.
 */
package unnamed;

import android.view.View;

import com.tencent.qlink.R;
import com.tencent.qlink.activity.QlinkRecvDefaultActivity;
import com.tencent.qlink.service.QlinkProxyForQQ;

public class EnterSendModeClickListener implements View.OnClickListener {

    final QlinkRecvDefaultActivity activity;

    public EnterSendModeClickListener(final QlinkRecvDefaultActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        QlinkRecvDefaultActivity.setAutoConnect(this.activity, false);
        QlinkRecvDefaultActivity.getQrPanel(this.activity).setVisibility(View.GONE);
        QlinkRecvDefaultActivity.getLoadingView(this.activity).setVisibility(View.VISIBLE);
        // The send-mode button is unclickable in send mode and the receive-mode button becomes
        // clickable. Receive mode swaps both.
        QlinkRecvDefaultActivity.getSendModeButton(this.activity).setClickable(false);
        QlinkRecvDefaultActivity.getQrCodeImage(this.activity).setVisibility(View.VISIBLE);
        QlinkRecvDefaultActivity.getRecvHint(this.activity).setVisibility(View.GONE);
        QlinkRecvDefaultActivity.getSendModeButton(this.activity).setBackgroundResource(R.drawable.background_set_ap2);
        QlinkRecvDefaultActivity.getSendHint(this.activity).setVisibility(View.GONE);
        QlinkRecvDefaultActivity.getRecvModeButton(this.activity).setClickable(true);
        QlinkRecvDefaultActivity.getSendTipView(this.activity).setVisibility(View.GONE);
        // The back-to-receive button is shown only in this layout; EnterRecvModeClickListener
        // hides it again.
        QlinkRecvDefaultActivity.getBackToRecvButton(this.activity).setVisibility(View.VISIBLE);

        QlinkRecvDefaultActivity.getRecvModeButton(this.activity).setBackgroundResource(R.drawable.background_set_ap);
        QlinkRecvDefaultActivity.getRootView(this.activity).setBackgroundColor(this.activity.getResources().getColor(R.color.body_back_color_2));
        QlinkProxyForQQ.getInstance().reportEvent("0X8005CC9", 1);
    }
}
