/*
 * Stands in for the IM client SDK (not served): a public-service account's single-article message. JSON:
 * "articles" (an array holding the one article) plus the common keys.
 */
package io.rong.message;

import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONArray;
import org.json.JSONObject;

@MessageTag(value = "RC:PSImgTxtMsg", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class PublicServiceRichContentMessage extends MessageContent {

    private RichContentItem richContentItem;

    public PublicServiceRichContentMessage(byte[] data) {
        JSONObject json = ContentJson.parse(data);
        JSONArray articles = json.optJSONArray("articles");
        if (articles != null && articles.length() > 0 && articles.optJSONObject(0) != null) {
            richContentItem = new RichContentItem(articles.optJSONObject(0));
        }
        ContentJson.readCommon(this, json);
    }

    public PublicServiceRichContentMessage(Parcel in) {
        richContentItem = ParcelUtils.readFromParcel(in, RichContentItem.class);
        setExtra(ParcelUtils.readFromParcel(in));
    }

    public RichContentItem getMessage() {
        return richContentItem;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        JSONArray articles = new JSONArray();
        if (richContentItem != null) {
            articles.put(richContentItem.toJson());
        }
        ContentJson.put(json, "articles", articles);
        ContentJson.putCommon(this, json);
        return ContentJson.bytes(json);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, richContentItem);
        ParcelUtils.writeToParcel(dest, getExtra());
    }

    public static final Creator<PublicServiceRichContentMessage> CREATOR =
            new Creator<PublicServiceRichContentMessage>() {
                @Override
                public PublicServiceRichContentMessage createFromParcel(Parcel source) {
                    return new PublicServiceRichContentMessage(source);
                }

                @Override
                public PublicServiceRichContentMessage[] newArray(int size) {
                    return new PublicServiceRichContentMessage[size];
                }
            };
}
