/*
 * Declares the SDK's web API endpoints for Retrofit, which turns each method into a Call built
 * against the base URL and client set up in RetrofitHelper. Paths without a leading slash resolve
 * under that base URL. Gson decodes most responses into ResponseModel wrappers for
 * RetrofitHelper.http or httpDetails. Signed-in calls take the access token as an Authorization
 * argument on each call, and multi-factor steps pass their pending code in the ztna-mfa-code
 * header.
 */
package com.quavetia.vpnclient.sdk.api;

import com.quavetia.vpnclient.sdk.common.ResponseModel;
import com.quavetia.vpnclient.sdk.dto.AncillaryProbateDto;
import com.quavetia.vpnclient.sdk.dto.AuthLoginDto;
import com.quavetia.vpnclient.sdk.dto.BindingStateDto;
import com.quavetia.vpnclient.sdk.dto.CodeAuthRespDto;
import com.quavetia.vpnclient.sdk.dto.LocationDto;
import com.quavetia.vpnclient.sdk.dto.LoginConfigDto;
import com.quavetia.vpnclient.sdk.dto.LoginDto;
import com.quavetia.vpnclient.sdk.dto.LoginKeyDto;
import com.quavetia.vpnclient.sdk.dto.PackageInfoDto;
import com.quavetia.vpnclient.sdk.dto.SessionSettingsDto;
import com.quavetia.vpnclient.sdk.dto.TokenSecretDto;
import com.quavetia.vpnclient.sdk.dto.UserInfoDto;
import com.quavetia.vpnclient.sdk.dto.VerifyCodeInfoDto;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface UserService {

    @GET("snow-api/extend/get_user_location")
    Call<ResponseModel<LocationDto>> location(@Header("Authorization") String token);

    @GET("snow-api/admin/inner_app_config/info")
    default Call<ResponseModel<List<LoginConfigDto>>> loginConfig() {
        return null;
    }

    /**
     * The credentials from the map travel as query parameters on the POST, not as a body, and the
     * caller supplies the content-type header value.
     */
    @POST("snow-api/oauth/token")
    Call<ResponseModel<LoginDto>> login(@Header("content-type") String contentType, @QueryMap Map<String, Object> map);

    /**
     * The refresh token goes in the query string, and no Authorization header is sent.
     */
    @POST("snow-api/oauth/token/refresh")
    Call<ResponseModel<LoginDto>> refresh(@Query("refresh_token") String token);

    @POST("snow-api/auth/logout")
    Call<ResponseModel<TokenSecretDto>> logout(@Header("Authorization") String token);

    @GET("snow-api/staff/me/info")
    Call<ResponseModel<UserInfoDto>> getUserInfo(@Header("Authorization") String token);

    @GET("snow-api/oauthext/get_wecom_info")
    Call<ResponseModel<AuthLoginDto>> enterpriseWechat();

    @GET("snow-api/oauthext/get_dd_info")
    Call<ResponseModel<AuthLoginDto>> dingtalk();

    @GET("snow-api/oauthext/get_fs_info")
    Call<ResponseModel<AuthLoginDto>> feishu();

    @GET("snow-api/oauthext/get_cas_info")
    Call<ResponseModel<AuthLoginDto>> cas(@Query("id") String id);

    @GET("snow-api/oauthext/get_verification_code_info")
    Call<ResponseModel<VerifyCodeInfoDto>> verifyCodeInfo(@Query("id") String id);

    /**
     * Mobile number, area code and config id all go as query parameters on a POST with no body.
     */
    @POST("snow-api/oauthext/sms/code")
    Call<ResponseModel<CodeAuthRespDto>> sendSmsVerifyCode(@Query("mobile") String mobile,
                                                           @Query("area_code") String areaCode,
                                                           @Query("verification_code_config_id") String id);

    @POST("snow-api/oauthext/email/code")
    Call<ResponseModel<CodeAuthRespDto>> sendEmailVerifyCode(@Query("email") String email,
                                                             @Query("verification_code_config_id") String id);

    /**
     * client_type=mobile is fixed in the path, and Retrofit keeps it alongside any query
     * parameters it adds.
     */
    @GET("snow-api/mfa/auth/methods?client_type=mobile")
    Call<ResponseModel<List<AncillaryProbateDto>>> ancillaryProbate(@Header("ztna-mfa-code") String mfaCode);

    @POST("snow-api/mfa/auth/sms/code")
    Call<ResponseModel<CodeAuthRespDto>> smsAuth(@Header("ztna-mfa-code") String mfaCode);


    @POST("snow-api/mfa/auth/email/code")
    Call<ResponseModel<CodeAuthRespDto>> emailAuth(@Header("ztna-mfa-code") String mfaCode);

    @GET("snow-api/mfa/auth/otp/secret")
    Call<ResponseModel<TokenSecretDto>> getSecret(@Header("Authorization") String token);

    @GET("snow-api/mfa/auth/otp/binding/state")
    Call<ResponseModel<BindingStateDto>> bindingState(@Header("Authorization") String token);

    /**
     * The caller builds the RequestBody, including its media type, because Retrofit sends a raw
     * RequestBody without running the Gson converter.
     */
    @POST("snow-api/mfa/auth/verify/email")
    Call<ResponseModel<BindingStateDto>> verifyEmail(@Header("ztna-mfa-code") String mfaCode, @Body RequestBody requestBody);

    @POST("snow-api/mfa/auth/verify/sms")
    Call<ResponseModel<BindingStateDto>> verifySms(@Header("ztna-mfa-code") String mfaCode, @Body RequestBody requestBody);

    /**
     * The fixed query limits the lookup to the Android mobile package.
     */
    @GET("snow-api/l4/client/client_download_version?os_name=android&type=mobile")
    Call<ResponseModel<PackageInfoDto>> pkgInfo(@Header("Authorization") String token);

    @POST("snow-api/oauthext/get_key")
    Call<ResponseModel<LoginKeyDto>> getKey();

    @GET("snow-api/admin/sys_config/settings/session")
    Call<ResponseModel<SessionSettingsDto>> sessionSettings();

    /**
     * The leading slash resets the path to the host root. The fixed domain header makes
     * DomainSwitchInterceptor send the request to that host instead of the API server. The plain
     * ResponseBody result is meant for RetrofitHelper.httpString.
     */
    @GET("/")
    @Headers("domain:http://myip.ipip.net")
    Call<ResponseBody> myip();
}
