/*
 * Keeps the list of server address entries as one Gson JSON string under the key serverConfig in
 * the private preferences file RceSp, and probes a server over HTTP. Each method that changes the
 * list follows the same cycle: read the whole list with getServerListByCache, change it in memory,
 * then write all of it back with cacheList. The stored string is therefore the only shared state,
 * and nothing is kept between calls. requestConfigurationAll stands apart: it sends an
 * asynchronous GET and hands the raw OkHttp Response to the caller's callback.
 */
package cn.rongcloud.rce.kit.ui.serverconfig.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.serverconfig.bean.ServerConfigBean;
import io.rong.imkit.rcelib.TaskManager;
import cn.rongcloud.common.util.log.SLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ServerConfigHelper {
    /**
     * Preferences key for the JSON array; getServerListByCache and cacheList must use the same key
     * and file name, or reads and writes diverge.
     */
    public static final String SERVER_CONFIG = "serverConfig";

    public static boolean addAddressConfig(Context context, ServerConfigBean serverConfigBean) {
        if (serverConfigBean == null) {
            return false;
        }
        List<ServerConfigBean> serverListByCache = getServerListByCache(context);
        if (serverListByCache != null) {
            //地址判重，地址已存在时提示并不添加
            Gson gson = new Gson();
            for (int i = 0; i < serverListByCache.size(); i++) {
                ServerConfigBean serverConfigBean1 = serverListByCache.get(i);
                //地址相同
                if (serverConfigBean1.getAddress().toLowerCase().equals(serverConfigBean.getAddress().toLowerCase())) {
                    serverConfigBean1.isCheck();
                    Toast.makeText(context, context.getString(R.string.server_add_url_already_exists), Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            // Reads a fresh copy, appends the entry and sorts by getAddressAddTemp descending
            // before saving. For example, stored temps 100 and 300 plus a new 200 become 300, 200,
            // 100.
            List<ServerConfigBean> serverConfigBeanList = getServerListByCache(context);
            serverConfigBeanList.add(serverConfigBean);
            //按添加时间倒序排列，新添加的放在前面。
            Collections.sort(serverConfigBeanList, new Comparator<ServerConfigBean>() {

                @Override
                public int compare(ServerConfigBean o1, ServerConfigBean o2) {
                    if (o1.getAddressAddTemp() > o2.getAddressAddTemp()) {
                        return -1;
                    } else if (o1.getAddressAddTemp() < o2.getAddressAddTemp()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
            cacheList(context, serverConfigBeanList);
        }
        return true;
    }

    public static boolean removeAddressConfig(Context context, String address) {
        return removeAddressConfig(context, address, false);
    }

    /**
     * Removes every entry whose address equals the argument exactly, case-sensitive unlike the
     * duplicate check in addAddressConfig, then rewrites the list. It returns true even when
     * nothing matched, and false for a null context or when no list is stored. Unless isTest is
     * true, a list of one or zero entries is left untouched and a toast is shown, so a one-entry
     * list is never emptied this way.
     */
    public static boolean removeAddressConfig(Context context, String address, boolean isTest) {
        if (context == null) {
            SLog.i("Teams-Log", "ServerConfigHelper-removeAddressConfig", "context is null");
            return false;
        }
        List<ServerConfigBean> serverListByCache = getServerListByCache(context);
        if (serverListByCache != null) {
            //非测试时至少保留一个地址
            if (serverListByCache.size() <= 1 && !isTest) {
                Toast.makeText(context, context.getString(R.string.server_del_last_no_delete), Toast.LENGTH_SHORT).show();
                return false;
            }
            Gson gson = new Gson();
            Iterator<ServerConfigBean> iterator = serverListByCache.iterator();
            while (iterator.hasNext()) {
                ServerConfigBean next = iterator.next();
                //地址相同
                if (next.getAddress().equals(address)) {
                    iterator.remove();
                }
            }
            cacheList(context, serverListByCache);
            return true;
        }
        return false;
    }

    /**
     * Returns the stored list, or null when nothing is stored or the JSON fails to parse; a parse
     * exception is printed and swallowed. Each call deserializes new objects, so edits to the
     * result have no effect until they are passed to cacheList.
     */
    public static List<ServerConfigBean> getServerListByCache(Context context) {
        SharedPreferences sp = context.getSharedPreferences("RceSp", Context.MODE_PRIVATE);
        String listJson = sp.getString(SERVER_CONFIG, "");
        if (!listJson.isEmpty()) {
            Gson gson = new Gson();
            Type type = new TypeToken<List<ServerConfigBean>>() {
            }.getType();
            try {
                List<ServerConfigBean> serverConfigBeans = gson.fromJson(listJson, type);
                if (serverConfigBeans != null && serverConfigBeans.size() > 0) {
                    for (int i = 0; i < serverConfigBeans.size(); i++) {
                        ServerConfigBean serverConfigBean = serverConfigBeans.get(i);
                        serverConfigBean.isCheck();
                    }
                }
                return serverConfigBeans;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the check flag of the first entry whose address equals the argument exactly. A null
     * or empty address, no stored list, or no match all give false.
     */
    public static boolean urlStatusIsCheck(Context context, String address) {
        boolean ischeck = false;
        if (address == null || address.isEmpty()) {
            return ischeck;
        }
        List<ServerConfigBean> serverListByCache = getServerListByCache(context);
        if (serverListByCache != null && serverListByCache.size() > 0) {
            for (int i = 0; i < serverListByCache.size(); i++) {
                ServerConfigBean serverConfigBean = serverListByCache.get(i);
                if (serverConfigBean.getAddress().equals(address)) {
                    return serverConfigBean.isCheck();
                }
            }
        }
        return ischeck;
    }

    /**
     * Clears every check flag and saves; when the list is missing or empty, nothing is written.
     */
    public static void setAllUrlToUnCheck(Context context) {
        List<ServerConfigBean> serverListByCache = getServerListByCache(context);
        if (serverListByCache != null && serverListByCache.size() > 0) {
            for (int i = 0; i < serverListByCache.size(); i++) {
                ServerConfigBean serverConfigBean = serverListByCache.get(i);
                if (serverConfigBean.isCheck()) {
                    serverConfigBean.setCheck(false);
                }
            }
            cacheList(context, serverListByCache);
        }
    }

    /**
     * Sends GET <url>/configuration/all with 3-second connect, read and write timeouts, building a
     * new client on each call. onError runs on OkHttp's callback thread, so a caller that touches
     * views must switch threads itself. onSuccess is posted to the UI handler with the unread
     * Response, so the callback owns reading or closing it; an IOException thrown there is only
     * printed.
     */
    public static void requestConfigurationAll(String url, CallBackConfigurationAllResult callBackConfigurationAllResult) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)//设置连接超时时间
                .readTimeout(3, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(3, TimeUnit.SECONDS)//设置写入超时时间
                .build();
        Request.Builder builder = new Request.Builder();
        Request request = builder.url(url + "/configuration/all").get().build();
        final Call call = client.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                //异常时的回调方法
                if (callBackConfigurationAllResult != null) {
                    callBackConfigurationAllResult.onError(e);
                }
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //成功时的回调方法
                TaskManager.getInstance().getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (callBackConfigurationAllResult != null) {
                            try {
                                callBackConfigurationAllResult.onSuccess(response);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Checks entries whose address equals serverAddress exactly, unchecks the rest, saves, and
     * returns the list. Returns null when nothing is stored; an empty list comes back unchanged
     * and unsaved.
     */
    public static List<ServerConfigBean> setTargetAddressToCheck(Context context, String serverAddress) {
        List<ServerConfigBean> serverListByCache = getServerListByCache(context);
        if (serverListByCache != null && serverListByCache.size() > 0) {
            for (int i = 0; i < serverListByCache.size(); i++) {
                ServerConfigBean serverConfigBean = serverListByCache.get(i);
                serverConfigBean.setCheck(serverConfigBean.getAddress().equals(serverAddress));
            }
            cacheList(context, serverListByCache);
        }
        return serverListByCache;
    }

    /**
     * Overwrites the stored JSON with the whole list. commit() writes synchronously, and its
     * boolean lets a caller such as switchAppKeyOnBgThread abort when saving fails.
     */
    public static boolean cacheList(Context context, List<ServerConfigBean> serverConfigBeanList) {
        Gson gson = new Gson();
        SharedPreferences sp = context.getSharedPreferences("RceSp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SERVER_CONFIG, gson.toJson(serverConfigBeanList));
        return editor.commit();
    }

    /**
     * Result callback for requestConfigurationAll; that method decides which thread each call
     * arrives on.
     */
    public static interface CallBackConfigurationAllResult {
        void onSuccess(Response response) throws IOException;

        void onError(Exception e);
    }
}
