/*
 * Runs the plug-in's startup path under Robolectric with native graphics, so the first screen
 * really renders and can be saved as an image. The asserts check only that onCreate published the
 * app interface and that PNG encoding succeeded.
 */
package com.tencent.qlink;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.qlink.activity.QlinkRecvDefaultActivity;
import com.tencent.qlink.app.QlinkAppInterface;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the host app that loads the plug-in is absent, so this does the host's part and no
 * more. It creates the plug-in's app interface for an account, calls onCreate, opens the first
 * screen, and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QlinkStartTest {

    @Test
    public void startsAndShowsTheFirstScreen() throws Exception {
        BaseApplicationImpl app = (BaseApplicationImpl) RuntimeEnvironment.getApplication();
        QlinkAppInterface appInterface = new QlinkAppInterface(app, "10001");
        System.out.println("start: created QlinkAppInterface for account " + appInterface.getAccount());
        // Null means there is no saved state, as on a first launch.
        appInterface.onCreate(null);
        System.out.println("start: onCreate done (receivers registered, proxy and live manager started)");
        // onCreate is expected to publish this very object as the static instance.
        assertSame(appInterface, QlinkAppInterface.instance);

        QlinkRecvDefaultActivity activity =
                Robolectric.buildActivity(QlinkRecvDefaultActivity.class).setup().get();
        System.out.println("start: opened " + activity.getClass().getSimpleName());

        View decor = activity.getWindow().getDecorView();
        // setup() has already run layout, so the decor view has a real size; a width or height of
        // zero would make createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        // The path is relative to the test run's working directory, and missing parent directories
        // are created.
        File out = new File("target/qlink-start.png").getAbsoluteFile();
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, fos));
        }
        System.out.println("start: screen written to " + out + " (" + out.length() + " bytes)");
    }
}
