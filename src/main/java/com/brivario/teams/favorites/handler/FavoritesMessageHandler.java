/*
 * Base class for favorites message handlers, typed by the content class each one handles.
 * Subclasses implement encodeMessage, which gets the whole message, and decodeMessage, which also
 * gets the content already typed as T. The constructor keeps the context and reads the app key and
 * current user id from CacheTask. obtainMediaFileSavedUri hashes those two values into a private
 * directory name under the app's files folder.
 */
package com.brivario.teams.favorites.handler;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import io.rong.imkit.rcelib.CacheTask;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.IHandleMessageListener;

import java.io.File;
import java.security.MessageDigest;

/**
 * 处理消息的类
 */
public abstract class FavoritesMessageHandler<T extends MessageContent> {

  private Context context;
  private String appKey;
  private String curUserId;

  /**
   * Set only through setHandleMessageListener and never called by this class; subclasses may read
   * it.
   */
  protected IHandleMessageListener mHandleMessageListener;

  public FavoritesMessageHandler(Context context) {
    this.context = context;
    appKey = CacheTask.getInstance().getCacheAppkey();
    curUserId = CacheTask.getInstance().getUserId();
  }

  public Context getContext() {
    return context;
  }

  public void setHandleMessageListener(IHandleMessageListener listener) {
    this.mHandleMessageListener = listener;
  }

  public abstract void encodeMessage(io.rong.imlib.model.Message message);

  public abstract void decodeMessage(io.rong.imlib.model.Message message, T messageContent);

  /**
   * 以 appKey 与当前用户 id 的摘要命名的应用私有目录
   *
   * @return 消息媒体文件对应的路径
   */
  public Uri obtainMediaFileSavedUri() {
    String name = shortMD5(appKey, curUserId);
    return Uri.parse(context.getFilesDir().getAbsolutePath() + File.separator + name);
  }

  /**
   * Concatenates the inputs and hashes them with MD5. The 24-char Base64 of the 16-byte digest
   * loses its "==" padding, giving 22 URL-safe chars, or "" if hashing fails.
   */
  private String shortMD5(final String... strings) {
    try {
      StringBuilder tmp = new StringBuilder();
      for (String str : strings) {
        tmp.append(str);
      }
      MessageDigest messageDigest = MessageDigest.getInstance("MD5");
      messageDigest.update(tmp.toString().getBytes());
      byte[] md5Bytes = messageDigest.digest();
      String hex = new String(Base64.encode(md5Bytes, Base64.NO_WRAP));
      hex = hex.replace("=", "").replace("+", "-").replace("/", "_").replace("\n", "");
      return hex;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }
}
