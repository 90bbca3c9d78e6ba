/*
 * Keeps one process-wide instance, created on first getInstance, that writes a Gson JSON string to
 * a private SharedPreferences file under a fixed key. init must run before cacheMessageRecord,
 * because it opens the preferences and the single editor that cacheMessageRecord uses.
 */
package cn.rongcloud.common.util.debug;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class DebugCache {

    private Context context;
    private final String DEBUG_CACHE_FILE_NAME = "debug_cache";
    private final String KEY_MESSAGE_RECORD = "key_msg_recode";
    private SharedPreferences sharedPreferences ;
    private SharedPreferences.Editor editor ;
    private DebugCache(){
    }
    public void init(Context context){
        this.context = context;
        // the preferences need the context, so they are opened here instead of in the constructor
        sharedPreferences = context.getSharedPreferences(DEBUG_CACHE_FILE_NAME,Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    /**
     * The holder class is loaded on the first call here, so the instance is created once, lazily,
     * and the class loader makes that thread-safe.
     */
    public static DebugCache getInstance(){
        return DebugCacheHelper.INSTANCE;
    }
    private static class DebugCacheHelper {
        private static final DebugCache INSTANCE = new DebugCache();
    }

    public void cacheMessageRecord(){
        Map<String,String> map_msg_record = new HashMap<>();
        String json_msg_record = new Gson().toJson(map_msg_record);
        // The JSON is stored under KEY_MESSAGE_RECORD, and apply() writes it to disk
        // asynchronously without blocking the caller.
        editor.putString(KEY_MESSAGE_RECORD,json_msg_record);
        editor.apply();
    }
}
