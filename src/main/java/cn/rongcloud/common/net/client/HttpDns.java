/*
 * Resolves a hostname for OkHttp through the MSDK HTTP DNS resolver. It falls back to Dns.SYSTEM
 * when the resolver throws, returns nothing, or yields no usable address.
 */
package cn.rongcloud.common.net.client;

import android.text.TextUtils;

import cn.rongcloud.common.util.log.SLog;

import com.tencent.msdk.dns.MSDKDnsResolver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

public final class HttpDns {
    
    private HttpDns(){
    }
    
    public static List<InetAddress> lookup(String hostname) throws UnknownHostException {
        
        String result;
        try {
            result = MSDKDnsResolver.getInstance().getAddrByName(hostname);
        }catch (Throwable e){
            //MSDK还没初始化，或者出了问题
            SLog.e("Teams-HttpRequest", "HttpDns", "httpdns not ready, use system dns: " + e.getMessage());
            return Dns.SYSTEM.lookup(hostname);
        }
        
        if (TextUtils.isEmpty(result)) {
            return Dns.SYSTEM.lookup(hostname);
        }
        
        String[] split = result.split(";");
        
        List<InetAddress> ret = new ArrayList<>(split.length);
        for (String s : split) {
            if (TextUtils.isEmpty(s) || "0".equals(s)) {
                continue;
            }
            
            try {
                InetAddress byName = InetAddress.getByName(s);
                ret.add(byName);
            } catch (UnknownHostException e) {
                // 单个地址解析失败时跳过
            }
        }
        
        // Reached when every entry was empty, "0" or unparseable, so the caller still gets a
        // system answer instead of an empty list.
        if (ret.isEmpty()) {
            return Dns.SYSTEM.lookup(hostname);
        }
        
        return ret;
    }
}
