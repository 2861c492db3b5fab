// Stand-in for the host app's file-manager helper: file types by extension, MD5 of a file, and
// thumbnails and icons for a file row.
package com.tencent.mobileqq.filemanager.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mobileqq.filemanager.widget.AsyncImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Sorts a path into image, video, apk or other by its lower-cased extension, and digests a file
 * with MD5 in 8 KB reads. It fills a row's view with the whole decoded file, or else with one
 * fixed system icon whatever the path, ignoring fitCenter and fileType.
 */
public class FileManagerUtil {

    private static final int TYPE_IMAGE = 0;
    private static final int TYPE_VIDEO = 2;
    private static final int TYPE_APK = 5;
    private static final int TYPE_OTHER = -1;

    public static int getFileType(String path) {
        if (path == null) {
            return TYPE_OTHER;
        }
        String name = path.toLowerCase(Locale.ROOT);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp":
                return TYPE_IMAGE;
            case "mp4": case "3gp": case "avi": case "mkv": case "mov": case "wmv": case "rmvb":
                return TYPE_VIDEO;
            case "apk":
                return TYPE_APK;
            default:
                return TYPE_OTHER;
        }
    }

    /** MD5 digest of the file's bytes, or null when the file cannot be read. */
    public static byte[] calcMd5(String path) {
        if (path == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                md5.update(buffer, 0, n);
            }
            return md5.digest();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static void setFileIcon(AsyncImageView view, String path) {
        view.setImageResource(android.R.drawable.ic_menu_save);
    }

    public static void setImageThumbnail(AsyncImageView view, String path, boolean fitCenter) {
        if (!setDecoded(view, path)) {
            setFileIcon(view, path);
        }
    }

    public static void setMediaThumbnail(AsyncImageView view, String path, int fileType) {
        if (!setDecoded(view, path)) {
            setFileIcon(view, path);
        }
    }

    private static boolean setDecoded(AsyncImageView view, String path) {
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return false;
        }
        view.setImageBitmap(bitmap);
        return true;
    }
}
