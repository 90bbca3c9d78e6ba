/*
 * Retrofit declarations for file traffic: streaming download of an emotion image, multipart upload
 * of a custom emotion image with its name, and a check of whether the user may download a file.
 * Each method returns a Call for the caller to execute or enqueue.
 */
package io.rong.imkit.rcelib.net;

import cn.rongcloud.common.net.client.BaseResult;
import cn.rongcloud.common.net.repo.NetDataResult;

import io.rong.imkit.model.FavoritesEmotionInfo;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface IFileService {


    @GET
    @Streaming
    Call<ResponseBody> downloadEmotionFile(@Url String path);

    @Multipart
    @POST("rce-app/favExpression/uploadCustomImg")
    Call<NetDataResult<FavoritesEmotionInfo>> uploadEmotionFile(@Part MultipartBody.Part file, @Part MultipartBody.Part fileName);


    @POST("rce-app/fileControl/user/manage/checkUserFileDownloadAuth")
    Call<BaseResult<FileAuthResponse>> checkUserFileDownloadAuth(@Body Map<String,Object> body);
}
