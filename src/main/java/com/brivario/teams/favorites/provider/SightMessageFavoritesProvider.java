/*
 * Shows a favorited short-video message as a thumbnail with a duration label, and opens it in the
 * SDK's sight player when tapped. bindView tries to take a frame from the video's local file
 * through createVideoThumbnail, and falls back to the message's thumbnail URI loaded by Glide.
 * onItemClick checks storage permissions first. It then points the message at a file in the media
 * download folder, built by getLocalMediaPath, getFileName and shortMD5, before starting the
 * player. getSightDuration and unitFormat turn a duration in seconds into a clock string.
 */
package com.brivario.teams.favorites.provider;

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
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.web.image.down.PermissionCheckUtil;

import com.brivario.teams.R;
import com.brivario.teams.favorites.UIFavoritesInfo;

import io.rong.common.FileUtils;
import io.rong.imkit.GlideKitImageEngine;
import io.rong.imlib.model.Message;
import io.rong.message.MediaMessageContent;
import io.rong.message.SightMessage;
import io.rong.sight.player.SightPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SightMessageFavoritesProvider extends SimpleFavoritesDetailProvider {

    /**
     * Kept for getLocalMediaPath, which needs it to find the media download folder; the context
     * given to newView is used only for inflation.
     */
    private Context context;

    public SightMessageFavoritesProvider(Context context) {
        this.context = context;
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        // The parent supplies layout params, but attachToRoot is false because the caller adds the
        // view itself.
        return LayoutInflater.from(context).inflate(R.layout.rce_favorites_detail_sight_message, group, false);
    }

    @Override
    public void bindView(View itemView, UIFavoritesInfo uiFavoritesInfo) {
        SightMessage sightMessage = ((SightMessage) uiFavoritesInfo.getMessage().getContent());
        ImageView imageView = (ImageView) itemView.findViewById(R.id.rce_sight_thumb);
        // A frame taken from the local file wins over the thumbnail URI; null means there is no
        // usable local file, so Glide loads the URI instead.
        Bitmap bitmap = getSightFrameBitmap(uiFavoritesInfo);
        if (bitmap == null) {
            GlideKitImageEngine.getInstance().loadImage(itemView.getContext(), sightMessage.getThumbUri(), imageView);
        } else {
            GlideKitImageEngine.getInstance().loadImage(itemView.getContext(), bitmap, imageView);
        }
        ((TextView) itemView.findViewById(R.id.rce_sight_time)).setText(getSightDuration(sightMessage.getDuration()));
    }

    /**
     * Returns null when the message has no local path, or when no frame could be read from it.
     */
    private Bitmap getSightFrameBitmap(UIFavoritesInfo uiFavoritesInfo) {
        SightMessage sightMessage = ((SightMessage) uiFavoritesInfo.getMessage().getContent());
        if (sightMessage.getLocalPath() != null
                && !TextUtils.isEmpty(sightMessage.getLocalPath().toString())) {
            try {
                return createVideoThumbnail(sightMessage.getLocalPath().toString().substring(5));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns a frame of the video at filePath, or null for an empty path, a file that does not
     * exist, or a file the retriever rejects.
     */
    public Bitmap createVideoThumbnail(String filePath) {
        Bitmap bitmap = null;
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            // The no-argument form lets the retriever choose which frame to return.
            bitmap = retriever.getFrameAtTime();
        } catch (RuntimeException ex) {
            // Assume this is a corrupt video file.
        } finally {
            // Release runs in finally so the retriever is freed even when setDataSource throws.
            try {
                retriever.release();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (bitmap == null) {
            return null;
        }
        return bitmap;
    }

    @Override
    public void onItemClick(View itemView, UIFavoritesInfo uiFavoritesInfo) {
        final SightMessage content = ((SightMessage) uiFavoritesInfo.getMessage().getContent());
        if (content == null) {
            return;
        }
        String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // Read and write storage must both be granted. If not, the code requests them with code
        // 100, shows a tip and stops, so the user has to tap again after granting. The cast
        // requires the item to live in an Activity.
        if (!PermissionCheckUtil.checkPermissions(itemView.getContext(), permissions)) {
            Activity activity = (Activity) itemView.getContext();
            PermissionCheckUtil.requestPermissions(activity, permissions, 100);
            PermissionDialogUtil.showStorageTips(activity);
            return;
        }

        // Points the message at the file it would occupy in the download folder, replacing any
        // earlier local path, so the player reads from there.
        String localPath = getLocalMediaPath(uiFavoritesInfo.getMessage());
        ((SightMessage) uiFavoritesInfo.getMessage().getContent()).setLocalPath(Uri.parse("file://" + localPath));
        // Copies the conversation id stored with the favorite onto the message before the message
        // is handed to the player.
        uiFavoritesInfo.getMessage().setTargetId(uiFavoritesInfo.getFavoritesInfo().getFavoritesContentInfo().getTargetId());
        Intent intent = new Intent(itemView.getContext(), SightPlayerActivity.class);
        // content is the same object as the message's content, so it already carries the local
        // path set above.
        intent.putExtra("SightMessage", content);
        intent.putExtra("Message", uiFavoritesInfo.getMessage());
        intent.putExtra("Progress", uiFavoritesInfo.getProgress());
        intent.putExtra("fromSightListImageVisible", false);
        itemView.getContext().startActivity(intent);
    }


    @Override
    public void onItemLongClick(View itemView, UIFavoritesInfo uiFavoritesInfo) {

    }

    /**
     * duration is in seconds. Zero or less gives "00:00"; under an hour gives mm:ss, e.g. 125 ->
     * "02:05"; otherwise hh:mm:ss, e.g. 3725 -> hh 1, mi 2, ss 5 -> "01:02:05".
     */
    public String getSightDuration(int duration) {
        String text = "00:00";
        if (duration <= 0) {
            return text;
        } else if (duration < 3600) {
            int mi = duration / 60;
            int ss = duration % 60;
            text = unitFormat(mi) + ":" + unitFormat(ss);
        } else {
            int hh = duration / 3600;
            // 100 hours or more (360000 s and up) is capped at "99:59:59" to keep two hour digits.
            if (hh > 99) {
                text = "99:59:59";
            } else {
                int mi = duration % 3600 / 60;
                int ss = (duration - hh * 3600) - mi * 60;
                text = unitFormat(hh) + ":" + unitFormat(mi) + ":" + unitFormat(ss);
            }
        }
        return text;
    }

    /**
     * 时间转化格式
     */
    public String unitFormat(int i) {
        String retStr;
        // Pads 0 to 9 to two digits ("7" -> "07"); negative numbers and numbers of 10 and over are
        // printed as they are.
        if (i >= 0 && i < 10) {
            retStr = "0" + Integer.toString(i);
        } else {
            retStr = "" + i;
        }
        return retStr;
    }


    /**
     * The file name is the content's own name or, when that is empty, a short MD5 of the media
     * URL. Without a media URL the name stays empty.
     */
    private String getLocalMediaPath(Message message) {
        String mediaPath = "";
        String fileName = "";
        if (message.getContent() instanceof MediaMessageContent
                && ((MediaMessageContent) message.getContent()).getMediaUrl() != null) {
            mediaPath = ((MediaMessageContent) message.getContent()).getMediaUrl().toString();
            fileName = ((MediaMessageContent) message.getContent()).getName();
            if (TextUtils.isEmpty(fileName))
                fileName = shortMD5(new String[]{mediaPath});
        }
        return getFileName(FileUtils.getMediaDownloadDir(context), fileName);
    }

    private String getFileName(String prePath, String fullFileName) {
        String fileName = fullFileName;
        String suffix = "";
        // A dot at index 0 (".mp4") counts as no extension, so the whole name is filtered.
        // Example: "clip.mp4" splits into base "clip" and suffix ".mp4"; only the base goes
        // through the pattern.
        boolean isDivSuffix = fullFileName.lastIndexOf(".") > 0;
        if (isDivSuffix) {
            suffix = fullFileName.substring(fullFileName.lastIndexOf("."));
            fileName = fullFileName.substring(0, fullFileName.lastIndexOf("."));
        }
        // Each punctuation mark in this set, ASCII or full-width, is replaced by "_".
        Pattern pattern = Pattern.compile("[`!@#$%^&*()+=|{}':;',//[//].<>/?！@#￥%……&*（）——+|{}【】‘；：”“’。，、？~~]");
        Matcher matcher = pattern.matcher(fileName);
        fileName = matcher.replaceAll("_");
        File file = new File(prePath, fileName + suffix);
        return file.getPath();
    }

    /**
     * Joins the arguments, hashes them with MD5 and Base64-encodes the digest without line
     * wrapping. It then removes "=" padding and swaps "+" and "/" for "-" and "_" so the result
     * fits in a file name. Returns "" if hashing throws.
     */
    private String shortMD5(String... strs) {
        try {
            StringBuilder mdKey = new StringBuilder();
            for (String str : strs) {
                mdKey.append(str);
            }
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(mdKey.toString().getBytes());
            byte[] dataBytes = digest.digest();
            String value = new String(Base64.encode(dataBytes, Base64.NO_WRAP));
            return value.replace("=", "").replace("+", "-").replace("/", "_").replace("\n", "");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }


}
