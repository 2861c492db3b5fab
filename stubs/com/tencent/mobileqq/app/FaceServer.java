// Stand-in for the host app's avatar (face) service: a request for the faces of some uins is
// answered, for each uin, by a broadcast of the uin and the face file path the host keeps.
package com.tencent.mobileqq.app;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class FaceServer {

    public static final String ACTION_FACE_READY = "com.tencent.mobileqq.action.FACE_READY";
    public static final String EXTRA_UIN = "uin";
    public static final String EXTRA_PATH = "path";

    public static void requestFaces(Context context, ArrayList<String> uins) {
        for (String uin : uins) {
            Intent intent = new Intent(ACTION_FACE_READY);
            intent.putExtra(EXTRA_UIN, uin);
            intent.putExtra(EXTRA_PATH, QQAppInterface.getFaceFilePath(uin));
            context.sendBroadcast(intent);
        }
    }
}
