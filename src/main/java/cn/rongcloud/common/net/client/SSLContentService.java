/*
 * Declares the Retrofit call that fetches the certificate-pinning configuration.
 */
package cn.rongcloud.common.net.client;

import cn.rongcloud.common.bean.CertPinConfigResultInfo;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * SSL证书固定配置获取
 **/
public interface SSLContentService {

    /**
     * The path is relative to the client's base URL, and the version is sent as a long query
     * value.
     */
    @GET("rce-app/certPin/pull")
    Call<BaseResult<CertPinConfigResultInfo>> getCertPinConfigResult(@Query("version") long versionCode
    );


}
