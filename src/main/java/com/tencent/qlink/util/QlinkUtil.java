package com.tencent.qlink.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.widget.Toast;

import com.tencent.mobileqq.app.FaceServer;
import com.tencent.qlink.app.QlinkAppInterface;
import com.tencent.qlink.data.QlinkSharedPref;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Static helpers: avatars from the host, sizes for display, hex, thumbnails, media scan and
 * toasts.
 */
public class QlinkUtil {

    private static final String TAG = "QlinkUtil";

    private static final int THUMB_SIZE = 160;

    private static final String[] SIZE_UNITS = { "B", "KB", "MB", "GB" };

    public interface QlinkAvatarCallBack {
        void onAvatarCome(String uin, String headFilePath);
    }

    /**
     * Hands each face the host broadcasts (uin, file path) to the callback.
     */
    static class AvatarReceiver extends BroadcastReceiver {
        final QlinkAvatarCallBack callBack;

        AvatarReceiver(QlinkAvatarCallBack callBack) {
            this.callBack = callBack;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            callBack.onAvatarCome(intent.getStringExtra(FaceServer.EXTRA_UIN),
                    intent.getStringExtra(FaceServer.EXTRA_PATH));
        }
    }

    public static BroadcastReceiver registerAvatarReceiver(Context context, QlinkAvatarCallBack callBack) {
        BroadcastReceiver receiver = new AvatarReceiver(callBack);
        context.registerReceiver(receiver, new IntentFilter(FaceServer.ACTION_FACE_READY));
        return receiver;
    }

    /**
     * Asks the host for the faces of the given uins; each one comes back to the avatar receiver.
     */
    public static void fetchAvatars(QlinkAppInterface app, ArrayList<String> uins) {
        FaceServer.requestFaces(app.getBaseApp(), uins);
    }

    /**
     * The stored choice of the save dialog decides whether the hub still prompts to save to the
     * album.
     */
    public static void applySaveSetting(Context context) {
        boolean selected = QlinkSharedPref.getInstance().isSaveSelected();
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL_NORMAL, "applySaveSetting. saveSelected:" + selected);
        QlinkAppInterface.instance.getLoyalObs().setNeedPromptSaveToAlbum(!selected);
    }

    /** Lower-case hex, two digits a byte. */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return builder.toString();
    }

    private static int unitIndex(long size) {
        int index = 0;
        double value = size;
        while (value >= 1024 && index < SIZE_UNITS.length - 1) {
            value /= 1024;
            index++;
        }
        return index;
    }

    /** The number part of a size: whole bytes, else one decimal in the unit of getSizeUnit. */
    public static String formatSizeValue(long size) {
        int index = unitIndex(size);
        if (index == 0) {
            return String.valueOf(size);
        }
        return String.format(Locale.US, "%.1f", size / Math.pow(1024, index));
    }

    public static String getSizeUnit(long size) {
        return SIZE_UNITS[unitIndex(size)];
    }

    public static String formatFileSize(long size) {
        return formatSizeValue(size) + getSizeUnit(size);
    }

    /**
     * A JPEG thumbnail of an image file, written under the cache dir; null for other files or when
     * the image can't be read.
     */
    public static String getThumbPath(Context context, String path) {
        String mime = URLConnection.guessContentTypeFromName(path);
        if (mime == null || !mime.startsWith("image/")) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / THUMB_SIZE);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        File dir = new File(context.getCacheDir(), "qlink_thumb");
        dir.mkdirs();
        File thumb = new File(dir, Integer.toHexString(path.hashCode()) + ".jpg");
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            QlinkAppUtil.Log.error(TAG, QlinkAppUtil.Log.LEVEL_NORMAL, "getThumbPath. write failed:" + e);
            return null;
        }
        return thumb.getAbsolutePath();
    }

    /** Lets the media store index a received picture or video. */
    public static void scanMediaFile(Context context, String path, int fileType) {
        QlinkAppUtil.Log.info(TAG, QlinkAppUtil.Log.LEVEL_NORMAL, "scanMediaFile. type:" + fileType + " path:" + path);
        MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
    }

    public static void showShortToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }
}
