/*
 * Stand-in for the app's backend (not served; it can't be had here): stickers. A user's own stickers are pictures
 * the user uploads (a received picture saved "to the stickers"): the server keeps the file in the media service and
 * the sticker, with its size read from the picture, on the user's list, which the sticker board fetches; deleting one
 * takes it off. The company has no sticker themes of its own.
 */
package standin.appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

final class StickersApi {

    private StickersApi() {
    }

    static void register(AppServer.Routes r) {
        r.gateway("POST", "/rce-app/favExpression/uploadCustomImg", false, StickersApi::upload);
        r.gateway("POST", "/rce-app/favExpression/getExpressionList", false, StickersApi::list);
        r.gateway("GET", "/rce-app/favExpression/deleteOne/(\\d+)", false, StickersApi::delete);
        r.gateway("GET", "/rce-app/emoji/getThemeList", false, StickersApi::themes);
    }

    private static List<JsonObject> mine(Call call) {
        return call.store.stickers.computeIfAbsent(call.session.userId, k -> new ArrayList<>());
    }

    /**
     * A multipart upload {file, localPath (the picture's path on the phone)} -> FavoritesEmotionInfo: the new sticker,
     * its picture at the media service. A file that is no picture is refused.
     */
    private static JsonElement upload(Call call) {
        Call.Part file = call.parts().get("file");
        Call.Part localPath = call.parts().get("localPath");
        if (file == null || localPath == null) {
            throw ApiError.invalidParameter();
        }
        int width;
        int height;
        String format;
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(file.bytes))) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) {
                throw ApiError.invalidParameter();
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            width = reader.getWidth(0);
            height = reader.getHeight(0);
            format = reader.getFormatName().toLowerCase(Locale.ROOT);
        } catch (IOException e) {
            throw ApiError.invalidParameter();
        }
        boolean gif = format.equals("gif");
        long now = System.currentTimeMillis();
        synchronized (call.store) {
            long id = call.store.nextStickerId++;
            String key = "sticker-" + id + "." + format;
            call.store.media.put(key, file.bytes);
            String url = call.store.base + AppServer.MEDIA_PREFIX + "files/" + key;
            JsonObject picture = new JsonObject();
            picture.addProperty("emotionId", id);
            picture.addProperty("localPath", new String(localPath.bytes, StandardCharsets.UTF_8));
            picture.addProperty("remoteUrl", url);
            picture.addProperty("imageUri", url);
            picture.addProperty("width", width);
            picture.addProperty("height", height);
            picture.addProperty("gifDataSize", gif ? file.bytes.length : 0);
            picture.addProperty("isBurnAfterRead", false);
            picture.addProperty("burnDuration", 0);
            picture.addProperty("messageName", gif ? "RC:GIFMsg" : "RC:ImgMsg");
            JsonObject content = new JsonObject();
            content.addProperty("sender_id", call.session.userId);
            content.addProperty("source_type", 0);
            content.addProperty("target_id", "");
            content.addProperty("content_id", "");
            content.addProperty("url", url);
            content.add("content", picture);
            JsonObject sticker = new JsonObject();
            sticker.addProperty("uid", UUID.randomUUID().toString().replace("-", ""));
            sticker.add("fav_content", content);
            sticker.addProperty("search_content", "");
            sticker.addProperty("scope", "emotion");
            sticker.addProperty("type", gif ? "RC:GIFMsg" : "RC:ImgMsg");
            sticker.addProperty("create_dt", now);
            sticker.addProperty("update_dt", now);
            sticker.addProperty("emotion_id", id);
            mine(call).add(0, sticker);
            return sticker;
        }
    }

    /** -> [FavoritesEmotionInfo]: the caller's stickers, newest first. */
    private static JsonElement list(Call call) {
        JsonArray list = new JsonArray();
        synchronized (call.store) {
            for (JsonObject sticker : mine(call)) {
                list.add(sticker);
            }
        }
        return list;
    }

    /** The caller's sticker of that id comes off the list; one the caller hasn't is refused. */
    private static JsonElement delete(Call call) {
        long id = Long.parseLong(call.param(0));
        synchronized (call.store) {
            if (!mine(call).removeIf(sticker -> sticker.get("emotion_id").getAsLong() == id)) {
                throw ApiError.invalidParameter();
            }
        }
        return null;
    }

    /** ?version -> EmotionThemeDataListInfo {totalVersion, list}: the company's themes, none. */
    private static JsonElement themes(Call call) {
        JsonObject o = new JsonObject();
        o.addProperty("totalVersion", 0);
        o.add("list", new JsonArray());
        return o;
    }
}
