// Stand-in for the host app's data classes that pass between the host and the plug-in.
package cooperation.qlink;

import java.io.Serializable;
import java.util.ArrayList;

public class QlAndQQInterface {

    /** The plug-in's work state as the host is told of it. */
    public static class WorkState implements Serializable {

        public boolean mWorking;
        public int mState;
        public String mPeerUin;
        public String mPeerNick;
        public int mMode;
        public int mTransferingCount;
        public boolean mForIphone;

        public WorkState(boolean working, int state, String peerUin, String peerNick, int mode,
                int transferingCount, boolean forIphone) {
            mWorking = working;
            mState = state;
            mPeerUin = peerUin;
            mPeerNick = peerNick;
            mMode = mode;
            mTransferingCount = transferingCount;
            mForIphone = forIphone;
        }

        @Override
        public String toString() {
            return "WorkState[working=" + mWorking + " state=" + mState + " peerUin=" + mPeerUin
                    + " peerNick=" + mPeerNick + " mode=" + mMode + " transferingCount="
                    + mTransferingCount + " forIphone=" + mForIphone + "]";
        }
    }

    /** A contact's nick and friendship, from the host. */
    public static class UserInfo {
        public String uin;
        public String nick;
        public boolean isFriend;
    }

    /** Which of the host's dialogs was clicked. */
    public static class DailogClickInfo {
        public int type;
    }

    /** A finished file the host adds to its file manager. */
    public static class InsertFMFileInfo {
        public boolean bSend;
        public String filePath;
        public int fileType;
        public long sessionId;
    }

    /** The host's list of files to send. */
    public static class SendFileInfos {
        public ArrayList<String> filePaths;

        public SendFileInfos(ArrayList<String> filePaths) {
            this.filePaths = filePaths;
        }
    }
}
