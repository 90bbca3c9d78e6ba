package cn.rongcloud.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.common.manager.ThreadManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 *  SP 转换类
 */
public class SPToMMKVMigrator {
    private static final String TAG = "SPToMMKVMigrator";

    /**
     * 将 SP 文件中的数据复制到 MMKV，源文件不做修改
     */
    public static void migrate(Context context,SPInfo spInfo) {
        // A null context or info, or an empty file name, returns without reading anything.
        if(context == null || spInfo == null || TextUtils.isEmpty(spInfo.getSpName()))
            return;

        String spName = spInfo.getSpName();
        int spType = spInfo.getSpType();

        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        Map<String, ?> allEntries = sp.getAll();

        // An empty file returns before any flag is written, so it is checked again on every call.
        // The flag lives in the spType store under "is_migrated_" plus the file name.
        if (allEntries == null || allEntries.isEmpty() || isMigrated(spName,spType)) {
            return;
        }

        // 遍历迁移 SP 到 MMKV
        allEntries.forEach((key, value) -> {
            if (value instanceof String) {
                TeamsShareDataManager.getInstance().put(key, (String) value,spType);
            } else if (value instanceof Integer) {
                TeamsShareDataManager.getInstance().put(key,(Integer) value,spType);
            } else if (value instanceof Boolean) {
                TeamsShareDataManager.getInstance().put(key,(Boolean) value,spType);
            } else if (value instanceof Float) {
                TeamsShareDataManager.getInstance().put(key,(Float) value,spType);
            } else if (value instanceof Long) {
                TeamsShareDataManager.getInstance().put(key,(Long) value,spType);
            } else if (value instanceof Set<?>) {
                Set<?> set = (Set<?>) value;
                // allMatch is true for an empty set, so an empty set is copied as an empty string
                // set.
                boolean allMatch = set.stream().allMatch(s-> s instanceof String);
                if(allMatch)
                    TeamsShareDataManager.getInstance().putStringSet(key,(Set<String>) set,spType);
                else
                    Log.w("mergeSpToMMKV", "环境变量mergeSpToMMKV Non-String set found for key: " + key);
            }
        });

        // 标记 SP 文件已迁移
        TeamsShareDataManager.getInstance().put("is_migrated_" + spName, true,spType);
    }

    /**
     * The list is built on the calling thread and the method returns at once, with the copying
     * done later on the worker. Most files go to TEAMS, while RceSp, cookieStore and seal_meeting
     * go to RCE_SP, COOKIE_STORE and SEAL_MEETING.
     */
    public static void allFileMigrate(Context context){
        ArrayList<SPInfo> arrayList = new ArrayList<>();

        SPInfo timelineInfo = new SPInfo(PreferenceManager.getDefaultSharedPreferencesName(context),ShareData.TEAMS);
        arrayList.add(timelineInfo);

        SPInfo portraitSignle = new SPInfo("PortraitSignle",ShareData.TEAMS);
        arrayList.add(portraitSignle);

        SPInfo rcePreviewDoc = new SPInfo("rce_preview_doc",ShareData.TEAMS);
        arrayList.add(rcePreviewDoc);

        SPInfo rceConfig = new SPInfo("RongKitConfiguration",ShareData.TEAMS);
        arrayList.add(rceConfig);

        SPInfo spCipher = new SPInfo("sp_cipher",ShareData.TEAMS);
        arrayList.add(spCipher);

        SPInfo rongExtension = new SPInfo("RongExtension",ShareData.TEAMS);
        arrayList.add(rongExtension);

        SPInfo rongIMKit = new SPInfo("RONG_IM_KIT",ShareData.TEAMS);
        arrayList.add(rongIMKit);

        SPInfo readReceiptConfig = new SPInfo("readReceiptConfig",ShareData.TEAMS);
        arrayList.add(readReceiptConfig);

        SPInfo rceSp = new SPInfo("RceSp",ShareData.RCE_SP);
        arrayList.add(rceSp);

        SPInfo rcePushSettingSp = new SPInfo("RcePushSettingSp",ShareData.TEAMS);
        arrayList.add(rcePushSettingSp);

        SPInfo cookieStore = new SPInfo("cookieStore",ShareData.COOKIE_STORE);
        arrayList.add(cookieStore);

        SPInfo prompt = new SPInfo("prompt",ShareData.TEAMS);
        arrayList.add(prompt);

        SPInfo locale = new SPInfo("locale.config",ShareData.TEAMS);
        arrayList.add(locale);

        SPInfo teamsCache = new SPInfo("TEAMS_CACHE",ShareData.TEAMS);
        arrayList.add(teamsCache);

        SPInfo commonTeamsCache = new SPInfo("TEAMS_COMMON_CACHE",ShareData.TEAMS);
        arrayList.add(commonTeamsCache);

        SPInfo sealMeeting = new SPInfo("seal_meeting",ShareData.SEAL_MEETING);
        arrayList.add(sealMeeting);

        SPInfo sentryPerformance = new SPInfo("SENTRY_PERFORMANCE",ShareData.TEAMS);
        arrayList.add(sentryPerformance);

        // 在子线程
        ThreadManager.getInstance().runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                // Files are migrated one after another in list order, which decides which file's
                // value is kept when two files share a key in the same store.
                for(SPInfo spInfo : arrayList)
                    SPToMMKVMigrator.migrate(context,spInfo);
            }
        });
    }

    /**
     * key is a SharedPreferences file name, not an entry key. The method returns false when the
     * flag is absent or the target store cannot be opened.
     */
    public static boolean isMigrated(String key,int spType) {
        return TeamsShareDataManager.getInstance().getBoolean("is_migrated_"+key,false,spType);
    }
}
