/*
 * Controls and launches document preview. init starts the TBS environment and later records
 * whether view setup succeeded. openDocument checks the preview-mode switch, that the file exists
 * and that its extension is on a whitelist, then adds a PreviewDocumentFragment to the given
 * container. The preview-mode flag is kept both in TeamsShareDataManager and in SharedPreferences:
 * isPreviewDocEnabled prefers the former and, on its first read, copies the SharedPreferences
 * value (default true) into it, while switchPreviewDocMode writes both. The fragment also uses
 * fileExists and getExtension.
 */
package io.rong.file.preview;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;

import cn.rongcloud.cache.ShareData;
import cn.rongcloud.cache.TeamsShareDataManager;
import cn.rongcloud.common.util.SPUtil;
import cn.rongcloud.common.util.log.SLog;

import com.tencent.smtt.sdk.QbSdk;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class PreviewDocumentHelper {
    // *** members ***
    private static String TAG = "PreviewDocumentHelper";

    /**
     * Extensions are compared case-sensitively against these lowercase entries, so "PDF" is not
     * accepted.
     */
    public static final Set<String> SUPPORT_TYPES = getSupportTypes();

    private static Set<String> getSupportTypes(){
        Set<String> supportTypes = new HashSet<>();
        supportTypes.add("doc");
        supportTypes.add("docx");
        supportTypes.add("ppt");
        supportTypes.add("pptx");
        supportTypes.add("xls");
        supportTypes.add("xlsx");
        supportTypes.add("txt");
        supportTypes.add("pdf");
        return supportTypes;
    }

    // 预览文档之前，请先调用 init()
    public static void init(Context context){
        initTBS(context);
    }

    private static void initTBS(Context context){
        // Lets the TBS core download on non-Wi-Fi networks as well.
        QbSdk.setDownloadWithoutWifi(true);

        QbSdk.initX5Environment(context, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                SLog.d("Teams-Log", TAG, "initX5Environment onCoreInitFinished");
            }

            @Override
            public void onViewInitFinished(boolean b) {
                // The result arrives asynchronously, so isInitFinished() returns false until this
                // callback has run, and also when setup failed.
                isInitFinished = b;
                SLog.d("Teams-Log", TAG, "initX5Environment onViewInitFinished:" + b);
            }
        });
    }

    private static boolean isInitFinished = false;
    public static boolean isInitFinished(){
        return isInitFinished;
    }

    // *** preview document fragment opened while opening the file successfully ***
    public static boolean openDocument(
            String filePath,
            Activity activity,
            int containerId
    ) {
        // Every check returns false without adding a fragment, so the caller can fall back to
        // another way of opening the file.
        if(!isPreviewDocEnabled(activity)){
            return false;
        }

        if (filePath == null) return false;
        if(!fileExists(filePath)) return false;

        // Example: "notes.TXT" gives "TXT", which is not in SUPPORT_TYPES, so the method returns
        // false.
        String extension = getExtension(filePath);
        if(!SUPPORT_TYPES.contains(extension)) return false;

        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        PreviewDocumentFragment fragment = PreviewDocumentFragment.newInstance(filePath);
        fragmentTransaction.add(containerId, fragment);
        // Commits even after the activity has saved its state; in that case the added fragment may
        // be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();

        return true;
    }

    // *** utils ***
    public static boolean fileExists(String filePath){
        File file = new File(filePath);
        return file.exists();
    }

    public static String getExtension(String filePath){
        // With no dot, lastIndexOf gives -1 and substring(0) returns the whole path, so
        // "/data/readme" yields "/data/readme". A dot in a directory name gives "/a.b/file" →
        // "b/file".
        int indexDot = filePath.lastIndexOf('.');
        return filePath.substring(indexDot + 1);
    }

    // *** is or switch preview doc document mode ***
    private static final String PREF_NAME = "rce_preview_doc";
    private static final String PREVIEW_DOC_KEY = "preview document mode";

    public static boolean isPreviewDocEnabled(Context context){
        // Once the key exists in the shared store, that value wins and SharedPreferences is not
        // read.
        if(SPUtil.isContainKeyForMMKV(PREVIEW_DOC_KEY,ShareData.TEAMS)){
            return TeamsShareDataManager.getInstance().getBoolean(
                    PREVIEW_DOC_KEY,
                    true,
                    ShareData.TEAMS
            );
        }
        // First read: takes the SharedPreferences value (true if never set) and copies it into the
        // shared store, so later calls return from the branch above.
        boolean enabled = context.getApplicationContext()
                .getSharedPreferences(
                        PREF_NAME,
                        Context.MODE_PRIVATE
                ).getBoolean(
                        PREVIEW_DOC_KEY,
                        true
                );
        TeamsShareDataManager.getInstance().put(PREVIEW_DOC_KEY,enabled,ShareData.TEAMS);
        return enabled;
    }

    public static void switchPreviewDocMode(
            Context context,
            boolean isEnabled
    ){
        // Writes both stores, so the two stay in step whichever one isPreviewDocEnabled reads.
        TeamsShareDataManager.getInstance().put(PREVIEW_DOC_KEY,isEnabled,ShareData.TEAMS);
        Context appContext = context.getApplicationContext();
        SharedPreferences.Editor editor = appContext.getSharedPreferences(
                PREF_NAME,
                Context.MODE_PRIVATE
        ).edit();
        editor.putBoolean(PREVIEW_DOC_KEY, isEnabled);
        editor.apply();
    }
}
