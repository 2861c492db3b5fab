// Stand-in for the host app's standard dialog screen: shows the extras it was started with as text.
package cooperation.qlink;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class QlinkStandardDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                text.append(key).append(": ").append(extras.get(key)).append('\n');
            }
        }
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
