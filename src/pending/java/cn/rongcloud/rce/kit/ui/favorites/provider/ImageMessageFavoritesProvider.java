/*
 * Shows a favorited image message in a detail view. newView inflates the layout, and bindView
 * loads the remote image through the shared ImageLoader into a FavDetailImageView; a tap opens a
 * picture pager with the whole message. Loading is asynchronous, and the view gets the decoded
 * bitmap together with the disk-cache file of the same image when that file exists.
 */
package cn.rongcloud.rce.kit.ui.favorites.provider;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.favorites.UIFavoritesInfo;
import cn.rongcloud.rce.kit.ui.favorites.activity.FavoritesPicturePagerActivity;
import cn.rongcloud.rce.kit.ui.favorites.widget.FavDetailImageView;

import io.rong.imageloader.core.DisplayImageOptions;
import io.rong.imageloader.core.ImageLoader;
import io.rong.imageloader.core.assist.FailReason;
import io.rong.imageloader.core.assist.ImageScaleType;
import io.rong.imageloader.core.listener.ImageLoadingListener;
import io.rong.imageloader.core.listener.ImageLoadingProgressListener;
import io.rong.message.ImageMessage;

import java.io.File;

public class ImageMessageFavoritesProvider
    extends SimpleFavoritesDetailProvider {

  public ImageMessageFavoritesProvider(Context context){
  }


  @Override
  public View newView(Context context, ViewGroup container) {
    View view = LayoutInflater.from(context).inflate(R.layout.rc_favorites_detail_image_message, null);

    return view;
  }

  @Override
  public void onItemLongClick(View v, UIFavoritesInfo data) {

  }

  @Override
  public void bindView(View v,final UIFavoritesInfo data) {
    FavDetailImageView imageView = (FavDetailImageView) v.findViewById(R.id.rce_image);
    imageView.setMinimumScaleType(2);
    // Only the remote URI is read. The content must be an ImageMessage or the cast throws.
    Uri message = ((ImageMessage)data.getMessage().getContent()).getRemoteUri();
    loadImage(imageView,message,null);
  }

  @Override
  public void onItemClick(View v, UIFavoritesInfo data) {
    // The null check comes after the cast. A null content passes the cast and skips the pager, but
    // a content of another type throws.
    if (((ImageMessage)data.getMessage().getContent()) != null) {
      Intent intent = new Intent(v.getContext(), FavoritesPicturePagerActivity.class);
      intent.putExtra("message", data.getMessage());
      v.getContext().startActivity(intent);
    }
  }

  private void loadImage(FavDetailImageView subsamplingScaleImageView, Uri downloadUri, final ImageLoadingProgressListener cancelListener){
    // Images are cached in memory and on disk and kept at their original size. They are decoded as
    // RGB_565, which uses two bytes per pixel instead of four for ARGB_8888, and EXIF orientation
    // is taken into account.
    DisplayImageOptions options = new DisplayImageOptions.Builder()
      .cacheInMemory(true)
      .cacheOnDisk(true)
      .imageScaleType(ImageScaleType.NONE)
      .bitmapConfig(Bitmap.Config.RGB_565)
      .considerExifParams(true)
      .build();


    // No target view is given, so the loader only fetches and decodes. The bitmap reaches the
    // image view only through onLoadingComplete.
    ImageLoader.getInstance().loadImage(downloadUri.toString(), null, options
      , new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
          // With cacheOnDisk enabled, the cache file is looked up by the same URI string. If no
          // file is found, the bitmap is still set, with a null file URI.
          File file = ImageLoader.getInstance().getDiskCache().get(imageUri);
          Uri uri = null;
          if (file != null) {
            uri = Uri.fromFile(file);
          }
          subsamplingScaleImageView.setBitmapAndFileUri(loadedImage, uri);
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
      }, cancelListener);
  }

}
