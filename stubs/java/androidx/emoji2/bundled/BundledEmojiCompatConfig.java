// Stand-in for androidx.emoji2.bundled.BundledEmojiCompatConfig (emoji2-bundled, not served): loads the emoji font
// from the app's assets under the name the real artifact bundles it. Without that asset the metadata is empty,
// so EmojiCompat finishes loading and leaves emoji to the system font.
package androidx.emoji2.bundled;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import androidx.annotation.NonNull;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.MetadataRepo;

import java.io.IOException;
import java.io.InputStream;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {

    private static final String FONT_NAME = "NotoColorEmojiCompat.ttf";

    public BundledEmojiCompatConfig(@NonNull Context context) {
        super(new BundledMetadataLoader(context));
    }

    private static final class BundledMetadataLoader implements EmojiCompat.MetadataRepoLoader {
        private final Context mContext;

        BundledMetadataLoader(Context context) {
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        @Override
        public void load(@NonNull final EmojiCompat.MetadataRepoLoaderCallback loaderCallback) {
            Thread thread = new Thread(() -> {
                try {
                    loaderCallback.onLoaded(loadRepo(mContext.getAssets()));
                } catch (Throwable t) {
                    loaderCallback.onFailed(t);
                }
            }, "EmojiCompatInitializer");
            thread.setDaemon(false);
            thread.start();
        }

        private static MetadataRepo loadRepo(AssetManager assets) throws IOException {
            boolean bundled;
            try (InputStream ignored = assets.open(FONT_NAME)) {
                bundled = true;
            } catch (IOException e) {
                bundled = false;
            }
            return bundled ? MetadataRepo.create(assets, FONT_NAME) : MetadataRepo.create(Typeface.DEFAULT);
        }
    }
}
