/*
 * Singleton that keeps a single long, the id of an app download, in the app's private shared
 * preferences so it persists across restarts. getAppDownloadId returns -1 when nothing has been
 * stored.
 */
package cn.dortalor.med_sys_patient;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceWrapper {
    private static PreferenceWrapper instance = new PreferenceWrapper();

    public static PreferenceWrapper getInstance() {
        return instance;
    }

    private PreferenceWrapper() {
    }

    public long getAppDownloadId(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(MedConst.SHARE_PERF_NAME, Context.MODE_PRIVATE);
        return pref.getLong(MedConst.SHARE_DOWNLOAD_ID, -1);
    }

    public void setAppDownloadId(Context ctx, long downloadId) {
        SharedPreferences pref = ctx.getSharedPreferences(MedConst.SHARE_PERF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(MedConst.SHARE_DOWNLOAD_ID, downloadId);
        // commit writes synchronously and blocks until the value is saved.
        editor.commit();
    }
}
