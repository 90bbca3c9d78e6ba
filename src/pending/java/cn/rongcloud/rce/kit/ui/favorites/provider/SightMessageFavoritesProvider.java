/*
 * Shows a favorited short video as a thumbnail plus its length, and plays it when tapped. bindView
 * prefers a frame decoded from the local video file and falls back to the message's thumbnail URI.
 * On a tap it checks media-operation and storage permissions, then points the message's local path
 * at the expected file in the media download directory. That file is named from the media name, or
 * from a short MD5 of the remote URL. The message is then passed to the sight player.
 */
package cn.rongcloud.rce.kit.ui.favorites.provider;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.favorites.UIFavoritesInfo;

import io.rong.common.FileUtils;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imkit.utils.RongOperationPermissionUtils;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.model.Message;
import io.rong.message.MediaMessageContent;
import io.rong.message.SightMessage;
import io.rong.sight.player.SightPlayerActivity;

import java.io.File;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SightMessageFavoritesProvider
    extends SimpleFavoritesDetailProvider {

  /**
   * Set by the constructor and used by getLocalMediaPath to find the download directory. The other
   * methods use the contexts passed to them instead.
   */
  private Context context;

  public SightMessageFavoritesProvider(Context context){
    this.context = context;
  }


  @Override
  public View newView(Context context, ViewGroup container) {
    View view = LayoutInflater.from(context).inflate(R.layout.rc_favorites_detail_sight_message, container,false);

    return view;
  }

  @Override
  public void bindView(View v, final UIFavoritesInfo data) {
    SightMessage sightMessage = (SightMessage) data.getMessage().getContent();
    AsyncImageView mThumbView = (AsyncImageView) v.findViewById(R.id.rce_sight_thumb);
    // A null bitmap falls back to the thumbnail URI in the message. This happens when there is no
    // local path, the file is missing or decoding fails.
    Bitmap bitmap = getSightFrameBitmap(data);
    if (bitmap == null) {
      mThumbView.setResource(sightMessage.getThumbUri());
    } else {
      mThumbView.setBitmap(bitmap);
    }
    TextView mDurationView = (TextView) v.findViewById(R.id.rce_sight_time);
    mDurationView.setText(getSightDuration(sightMessage.getDuration()));
  }

  /**
   * 获取短视频首帧图片
   */
  private Bitmap getSightFrameBitmap(UIFavoritesInfo data) {
    SightMessage sightMessage = (SightMessage) data.getMessage().getContent();
    Bitmap sightFrameBitmap = null;
    if (sightMessage.getLocalPath() != null && !TextUtils.isEmpty(sightMessage.getLocalPath().toString())) {
      try {
        // strip the "file:" scheme prefix
        String videoPath = sightMessage.getLocalPath().toString().substring(5);
        sightFrameBitmap = createVideoThumbnail(videoPath);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
      return sightFrameBitmap;
    }
    return sightFrameBitmap;
  }

  /**
   * 获取小视频第一帧缩略图
   */
  public Bitmap createVideoThumbnail(String filePath) {
    Bitmap bitmap = null;
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    if(TextUtils.isEmpty(filePath)){
      return null;
    }
    if(!(new File(filePath).exists())){
      return null;
    }
    try {
      // The no-argument call lets the retriever pick a representative frame. Any RuntimeException
      // during decoding gives null, and the finally block releases the retriever and ignores
      // errors from release.
      retriever.setDataSource(filePath);
      bitmap = retriever.getFrameAtTime();
    } catch (RuntimeException e) {
      bitmap = null;
    } finally {
      try {
        retriever.release();
      } catch (RuntimeException ex) {
      }
    }
    if(bitmap == null){
      return null;
    }
    return bitmap;
  }

  @Override
  public void onItemClick(View v, UIFavoritesInfo data) {
    SightMessage message = (SightMessage) data.getMessage().getContent();
    if (message != null) {
      if (!RongOperationPermissionUtils.isMediaOperationPermit(v.getContext())){
        return;
      }

      String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
      // Without write-storage permission, the permission is requested with request code 100 and
      // this call returns without playing. The cast assumes the view's context is an Activity.
      if (!PermissionCheckUtil.checkPermissions(v.getContext(), permissions)) {
        PermissionCheckUtil.requestPermissions((Activity) v.getContext(), permissions, 100);
        return;
      }
      // The local path is replaced with the download-directory path whether or not the file is
      // there. message is the same content object, so the SightMessage extra carries the new path
      // as well. The target id is replaced with the favorite's original target id.
      String filePath = getLocalMediaPath(data.getMessage());
      Message tempMessage = data.getMessage();
      ( (SightMessage) tempMessage.getContent()).setLocalPath(Uri.parse(filePath));
      tempMessage.setTargetId(data.getFavoritesInfo().getFavoritesContentInfo().getTargetId());
      Intent intent = new Intent(v.getContext(), SightPlayerActivity.class);
      intent.putExtra("SightMessage", message);
      intent.putExtra("Message", tempMessage);
      intent.putExtra("Progress", data.getProgress());
      intent.putExtra("fromSightListImageVisible", false);
      v.getContext().startActivity(intent);
    }
  }

  /**
   * The argument is treated as a number of seconds. For example, 45 gives "00:45" and 75 gives
   * "01:15". 3725 gives minute 62, then hour 1, minute 2, second 5, so "01:02:05". Zero or less
   * gives "00:00", and 100 hours or more gives "99:59:59".
   */
  public String getSightDuration(int timeMillis) {

    String result = "00:00";
    if(timeMillis<=0){
      return result;
    }
    if (timeMillis < 60) {
      result = "00:" + unitFormat(timeMillis);
    } else {
      int minute = timeMillis / 60;
      if (minute < 60) {
        int second = timeMillis % 60;
        result = unitFormat(minute) + ":" + unitFormat(second);
      } else {
        int hour = minute / 60;
        if (hour > 99) {
          return "99:59:59";
        }

        minute = minute % 60;
        int second = timeMillis - hour * 3600 - minute * 60;
        result = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
      }
    }
    return result;
  }

  /**
   * Values 0 to 9 get a leading zero. Negative values and values of 10 or more are printed as they
   * are.
   */
  public String unitFormat(int i) {
    String retStr = null;
    if (i >= 0 && i < 10) {
      retStr = "0" + Integer.toString(i);
    } else {
      retStr = "" + i;
    }
    return retStr;
  }
  @Override
  public void onItemLongClick(View v, UIFavoritesInfo data) {

  }


  /**
   * The name is the content's name, or a short MD5 of the media URL when that name is empty.
   * Non-media content, or content without a URL, passes an empty name to getFileName.
   */
  private String getLocalMediaPath(Message message) {
    String fileName = "";
    if (message.getContent() instanceof MediaMessageContent && ((MediaMessageContent) message.getContent()).getMediaUrl() != null) {
      String remoteUrl = ((MediaMessageContent) message.getContent()).getMediaUrl().toString();
      fileName = ((MediaMessageContent) message.getContent()).getName();
      if (TextUtils.isEmpty(fileName)) {
        fileName = shortMD5(remoteUrl);
      }
    }
    return getFileName(FileUtils.getMediaDownloadDir(context), fileName);
  }


  private String getFileName(String dir, String name) {

    String expandedName = "";
    // The extension is split off only when a dot appears after the first character. So "clip.mp4"
    // keeps ".mp4", while ".hidden" counts as having no extension. Only the base part is
    // sanitized.
    if (name.lastIndexOf(".") > 0) {
      expandedName = name.substring(name.lastIndexOf("."));
      name = name.substring(0, name.lastIndexOf("."));
    }

    // Every character in this class, including the escaped non-ASCII ones, becomes an underscore,
    // and spaces are kept. For example, "my clip!.mp4" becomes "my clip_.mp4".
    Pattern p = Pattern.compile("[`!@#$%^&*()+=|{}':;',//[//].<>/?\uff01@#\uffe5%\u2026\u2026&*\uff08\uff09\u2014\u2014+|{}\u3010\u3011\u2018\uff1b\uff1a\u201d\u201c\u2019\u3002\uff0c\u3001\uff1f~~]");
    Matcher m = p.matcher(name);
    String newName = m.replaceAll("_");

    return new File(dir, newName + expandedName).getPath();
  }

  private String shortMD5(String... values) {
    try {
      StringBuilder str = new StringBuilder();
      for (String s : values) {
        str.append(s);
      }
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      md5.update(str.toString().getBytes());
      // The 16-byte digest becomes 24 Base64 characters, two of which are "=" padding. Dropping
      // the padding and mapping + to - and / to _ leaves 22 characters that are safe in file
      // names. Any exception gives "".
      byte[] bytes = Base64.encode(md5.digest(), Base64.NO_WRAP);
      String shortMD5 = new String(bytes);
      shortMD5 = shortMD5.replace("=", "");
      shortMD5 = shortMD5.replace("+", "-");
      shortMD5 = shortMD5.replace("/", "_");
      shortMD5 = shortMD5.replace("\n", "");
      return shortMD5;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }
}
