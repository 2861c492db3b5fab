// Stand-in for the host app's application base class: the running application and its properties.
// getProcessName() is Application's own (static) one, which gives the process name (the package name).
package mqq.app;

import android.app.Application;
import android.content.Context;

public class MobileQQ extends Application {

    private static final String PROPERTIES = "host_properties";

    private static MobileQQ context;

    public static Context getContext() {
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        context = this;
    }

    public String getProperty(String key) {
        return getSharedPreferences(PROPERTIES, Context.MODE_PRIVATE).getString(key, null);
    }

    public void setProperty(String key, String value) {
        getSharedPreferences(PROPERTIES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
