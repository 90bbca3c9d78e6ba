/*
 * Stands in for the IM client SDK (not served): a public-service account's multi-article message. JSON:
 * "articles" plus the common keys.
 */
package io.rong.message;

import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

@MessageTag(value = "RC:PSMultiImgTxtMsg", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class PublicServiceMultiRichContentMessage extends MessageContent {

    private ArrayList<RichContentItem> richContentItems = new ArrayList<>();

    public PublicServiceMultiRichContentMessage(byte[] data) {
        JSONObject json = ContentJson.parse(data);
        JSONArray articles = json.optJSONArray("articles");
        if (articles != null) {
            for (int i = 0; i < articles.length(); i++) {
                if (articles.optJSONObject(i) != null) {
                    richContentItems.add(new RichContentItem(articles.optJSONObject(i)));
                }
            }
        }
        ContentJson.readCommon(this, json);
    }

    public PublicServiceMultiRichContentMessage(Parcel in) {
        List<RichContentItem> items = ParcelUtils.readListFromParcel(in, RichContentItem.class);
        richContentItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
        setExtra(ParcelUtils.readFromParcel(in));
    }

    public ArrayList<RichContentItem> getMessages() {
        return richContentItems;
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        JSONArray articles = new JSONArray();
        for (RichContentItem item : richContentItems) {
            articles.put(item.toJson());
        }
        ContentJson.put(json, "articles", articles);
        ContentJson.putCommon(this, json);
        return ContentJson.bytes(json);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeListToParcel(dest, richContentItems);
        ParcelUtils.writeToParcel(dest, getExtra());
    }

    public static final Creator<PublicServiceMultiRichContentMessage> CREATOR =
            new Creator<PublicServiceMultiRichContentMessage>() {
                @Override
                public PublicServiceMultiRichContentMessage createFromParcel(Parcel source) {
                    return new PublicServiceMultiRichContentMessage(source);
                }

                @Override
                public PublicServiceMultiRichContentMessage[] newArray(int size) {
                    return new PublicServiceMultiRichContentMessage[size];
                }
            };
}
