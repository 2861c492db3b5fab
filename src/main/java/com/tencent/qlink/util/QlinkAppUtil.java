package com.tencent.qlink.util;

/**
 * Static helpers shared by the plug-in: uin masking for logs and the plug-in's log.
 */
public class QlinkAppUtil {

    /**
     * Keeps the last four characters of a uin and masks the rest, for logs. Null gives "null".
     */
    public static String formatUin(String uin) {
        if (uin == null) {
            return "null";
        }
        if (uin.length() <= 4) {
            return uin;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < uin.length() - 4; i++) {
            builder.append('*');
        }
        return builder.append(uin.substring(uin.length() - 4)).toString();
    }

    public static String maskUin(String uin) {
        return formatUin(uin);
    }

    public static String maskUin(long uin) {
        return formatUin(String.valueOf(uin));
    }

    /**
     * The plug-in's log, written with android.util.Log. Callers pass a level; the level names
     * below are the ones the callers use, and the default ones all mean LEVEL_NORMAL.
     */
    public static class Log {
        public static final int LEVEL_NORMAL = 1;
        public static final int LEVEL_COLOR = 2;
        public static final int LEVEL_DETAIL = 3;
        public static final int LEVEL_DEVELOP = 4;

        public static final int LEVEL = LEVEL_NORMAL;
        public static final int DEFAULT_LEVEL = LEVEL_NORMAL;
        public static final int DEFAULT_FLAG = LEVEL_NORMAL;
        public static final int level = LEVEL_NORMAL;

        public static void info(String tag, int level, String msg) {
            android.util.Log.i(tag, "[" + level + "] " + msg);
        }

        public static void error(String tag, int level, String msg) {
            android.util.Log.e(tag, "[" + level + "] " + msg);
        }

        public static void warn(String tag, int level, String msg) {
            android.util.Log.w(tag, "[" + level + "] " + msg);
        }

        public static void debug(String tag, int level, String msg) {
            android.util.Log.d(tag, "[" + level + "] " + msg);
        }

        public static void i(String tag, int level, String msg) {
            info(tag, level, msg);
        }

        public static void e(String tag, int level, String msg) {
            error(tag, level, msg);
        }

        public static void w(String tag, int level, String msg) {
            warn(tag, level, msg);
        }

        public static void d(String tag, int level, String msg) {
            debug(tag, level, msg);
        }
    }
}
