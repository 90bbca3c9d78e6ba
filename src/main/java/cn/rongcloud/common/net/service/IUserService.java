/*
 * Retrofit interface for user, VPN, scan, ZTNA authentication and generic requests. Every method
 * takes its full request URL through @Url. Three URL constants are built once from
 * ServerAddressManager when the interface is initialized. Most calls return a BaseResult, while
 * getUserBaseInfo yields a User and esReport the raw ResponseBody.
 */
package cn.rongcloud.common.net.service;

import cn.rongcloud.common.bean.ScanOneQrCodeVoInfo;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.net.client.BaseResult;
import cn.rongcloud.common.net.client.User;
import cn.rongcloud.common.net.repo.VpnInfo;
import cn.rongcloud.common.net.repo.ZTNAResponse;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface IUserService {
    /**
     * One %s slot, which fills the last path segment; for example, String.format with "abc" gives
     * the base server plus ".../token/verify/abc".
     */
    String TRUST_VERIFY_LOGIN_TOKEN = ServerAddressManager.getInstance().getServerAddress().getBaseServer() + "/qfin-api/rce-app/zt/token/verify/%s";

    /**
     * Two %s slots, filled in order: first the path segment before /ssoLogin, then the codeId
     * query value.
     */
    String EXPRESS_SCAN_REQUEST_URL = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/rce-app/kd100/%s/ssoLogin?codeId=%s";

    String QR_CODE_ACCESS_SCAN_REQUEST_URL = ServerAddressManager.getInstance().getServerAddress().getRceServer() + "/rce-app/oneQrCodeAccess/scan";

    @GET
    Call<User> getUserBaseInfo(@Url String url);

    @GET
    Call<BaseResult<VpnInfo>> getVpnToken(@Url String url);

    @GET
    Call<BaseResult<String>> requestScanResult(@Url String codeUrl);

    @POST
    Call<BaseResult<ScanOneQrCodeVoInfo>> requestQrCodeAccessResult(@Url String url, @Body Map<String, Object> params);

    @FormUrlEncoded
    @POST
    Call<BaseResult<ZTNAResponse>> startZtnaAuth(@Url String url, @FieldMap Map<String, Object> fieldMap);

    @POST
    Call<BaseResult> telnet(@Url String url);

    @POST
    Call<BaseResult> postObject(@Url String url, @Body Map<String, Object> fieldMap);

    /**
     * Each map entry is appended to url as a query parameter, so values here are strings.
     */
    @GET
    Call<BaseResult> get(@Url String url, @QueryMap Map<String, String> fieldMap);

    @POST
    Call<BaseResult> post(@Url String url, @Body Map<String, String> fieldMap);

    @POST
    Call<BaseResult<String>> getTicket(@Url String url);

    @POST
    Call<ResponseBody> esReport(@Url String url, @Body Map<String, Object> fieldMap);
}
