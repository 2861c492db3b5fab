/*
 * Keeps two boolean flags in a private preferences file through one lazily created instance bound
 * to the application context. Each setter commits its change in the background, and each getter
 * answers false until a value has been stored.
 */
package com.tencent.qlink.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.qphone.base.util.BaseApplication;

/**
 * The plug-in's stored settings: whether the save dialog has been shown and what the user chose in
 * it. One instance over the application's shared preferences.
 */
public class QlinkSharedPref {

    private static final String PREF_NAME = "qlink_pref";
    private static final String KEY_SAVE_DIALOG_SHOWN = "save_dialog_shown";
    private static final String KEY_SAVE_SELECTED = "save_selected";

    private static QlinkSharedPref instance;

    private SharedPreferences pref;

    private QlinkSharedPref(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized, so two threads making the first call still get the same instance.
     */
    public static synchronized QlinkSharedPref getInstance() {
        if (instance == null) {
            instance = new QlinkSharedPref(BaseApplication.getContext());
        }
        return instance;
    }

    public void setSaveDialogShown(boolean shown) {
        // apply() writes to disk later, but a read right after this call already sees the new
        // value.
        pref.edit().putBoolean(KEY_SAVE_DIALOG_SHOWN, shown).apply();
    }

    public boolean isSaveDialogShown() {
        return pref.getBoolean(KEY_SAVE_DIALOG_SHOWN, false);
    }

    public void setSaveSelected(boolean selected) {
        pref.edit().putBoolean(KEY_SAVE_SELECTED, selected).apply();
    }

    public boolean isSaveSelected() {
        // False until setSaveSelected has been called.
        return pref.getBoolean(KEY_SAVE_SELECTED, false);
    }
}
