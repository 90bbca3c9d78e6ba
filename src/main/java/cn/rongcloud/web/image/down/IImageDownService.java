/*
 * Retrofit service that streams a file body from an absolute URL supplied at call time.
 */
package cn.rongcloud.web.image.down;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * 图片下载 service
 */
public interface IImageDownService {

    @Streaming
    @GET
    Call<ResponseBody> downloadEmotionFile(@Url String url);
}
