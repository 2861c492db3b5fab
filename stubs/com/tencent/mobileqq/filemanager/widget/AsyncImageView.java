// Stand-in for the host app's image view that loads a picture file.
package com.tencent.mobileqq.filemanager.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;

/**
 * Decodes synchronously on the calling thread; a missing or undecodable file changes nothing.
 */
public class AsyncImageView extends ImageView {

    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultImage(int resId) {
        setImageResource(resId);
    }

    public void setAsyncImage(String path) {
        if (path != null && new File(path).exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                setImageBitmap(bitmap);
            }
        }
    }
}
