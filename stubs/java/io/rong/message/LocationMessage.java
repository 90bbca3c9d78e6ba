/*
 * Stands in for the IM client SDK (not served): a location message. JSON: "latitude", "longitude", "poi"
 * (place name), "content" (Base64 map snapshot), "imgUri" plus the common keys.
 */
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

@MessageTag(value = "RC:LBSMsg", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class LocationMessage extends MessageContent {

    private double lat;
    private double lng;
    private String poi;
    private String base64;
    private Uri imgUri;

    /**
     * This stub only builds a location message by decoding bytes or a Parcel, and its fields have
     * no setters; the SDK's LocationMessage also offers obtain(lat, lng, poi, imgUri) for
     * composing one to send.
     */
    public LocationMessage(byte[] data) {
        JSONObject json = ContentJson.parse(data);
        lat = json.optDouble("latitude");
        lng = json.optDouble("longitude");
        poi = ContentJson.optString(json, "poi");
        base64 = ContentJson.optString(json, "content");
        imgUri = ContentJson.optUri(json, "imgUri");
        ContentJson.readCommon(this, json);
    }

    public LocationMessage(Parcel in) {
        lat = in.readDouble();
        lng = in.readDouble();
        poi = ParcelUtils.readFromParcel(in);
        base64 = ParcelUtils.readFromParcel(in);
        String img = ParcelUtils.readFromParcel(in);
        imgUri = img == null ? null : Uri.parse(img);
        setExtra(ParcelUtils.readFromParcel(in));
        setUserInfo(ParcelUtils.readFromParcel(in, UserInfo.class));
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getPoi() {
        return poi;
    }

    public Uri getImgUri() {
        return imgUri;
    }

    @Override
    public List<String> getSearchableWord() {
        return poi == null ? null : Collections.singletonList(poi);
    }

    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        ContentJson.put(json, "latitude", lat);
        ContentJson.put(json, "longitude", lng);
        ContentJson.put(json, "poi", poi);
        ContentJson.put(json, "content", base64);
        ContentJson.put(json, "imgUri", imgUri);
        ContentJson.putCommon(this, json);
        return ContentJson.bytes(json);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lat);
        dest.writeDouble(lng);
        ParcelUtils.writeToParcel(dest, poi);
        ParcelUtils.writeToParcel(dest, base64);
        ParcelUtils.writeToParcel(dest, imgUri == null ? null : imgUri.toString());
        ParcelUtils.writeToParcel(dest, getExtra());
        ParcelUtils.writeToParcel(dest, getUserInfo());
    }

    public static final Creator<LocationMessage> CREATOR = new Creator<LocationMessage>() {
        @Override
        public LocationMessage createFromParcel(Parcel source) {
            return new LocationMessage(source);
        }

        @Override
        public LocationMessage[] newArray(int size) {
            return new LocationMessage[size];
        }
    };
}
