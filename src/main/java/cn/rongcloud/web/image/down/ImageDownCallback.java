/*
 * Generic callback receiving a downloaded result, or a failure signal without details.
 */
package cn.rongcloud.web.image.down;

/**
 * 图片下载回调
 */
public interface ImageDownCallback<T> {

    void onSuccess(T t);

    void onFail();
}
