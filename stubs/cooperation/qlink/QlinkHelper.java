// Stand-in for the host app's plug-in helper: the scan data's text form and the per-account
// "unread received file" flag.
package cooperation.qlink;

import android.content.Context;
import android.util.Base64;

import com.tencent.qphone.base.util.BaseApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Scan data is Base64 of UTF-8 text; parseScanInfo splits it on & and the first =, URL-decodes
 * values, skips unknown keys and bad pairs, and keeps the last of a repeated key. The unread flag
 * is a per-account boolean in private shared preferences.
 */
public class QlinkHelper {

    private static final String PREFS = "qlink_helper";

    /** What scan data holds: "uin=<uin>&pairKey=<int>&nick=<nick>", values URL-encoded (UTF-8). */
    public static class QRScanInfo {
        public String uin;
        public String pairKey;
        public String nick;
    }

    public static String encodeScanData(String scanData) {
        if (scanData == null) {
            return null;
        }
        return Base64.encodeToString(scanData.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Null when Base64 rejects the text. */
    public static String decodeScanData(String encoded) {
        try {
            return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Null when the text holds none of uin, pairKey and nick. */
    public static QRScanInfo parseScanInfo(String scanData) {
        if (scanData == null) {
            return null;
        }
        QRScanInfo info = new QRScanInfo();
        boolean found = false;
        for (String pair : scanData.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value;
            try {
                value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                continue;
            }
            if ("uin".equals(key)) {
                info.uin = value;
            } else if ("pairKey".equals(key)) {
                info.pairKey = value;
            } else if ("nick".equals(key)) {
                info.nick = value;
            } else {
                continue;
            }
            found = true;
        }
        return found ? info : null;
    }

    public static boolean isUnreadFileRecved(String account) {
        return BaseApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("unread_" + account, false);
    }

    public static void setUnreadFileRecved(String account, boolean unread) {
        BaseApplication.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("unread_" + account, unread).apply();
    }
}
