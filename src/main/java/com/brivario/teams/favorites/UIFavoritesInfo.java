/*
 * Wraps one stored favorite with its chat message and the list screen's UI-only state: selection,
 * voice playback flags and progress, and keyword highlighting. It is Parcelable, so a whole item
 * can be passed to a preview or detail screen as an Intent extra and rebuilt there. obtain fills
 * in only the FavoritesInfo, so the message is set separately with setMessage. Serialization
 * depends on writeToParcel and the Parcel constructor handling the fields in exactly the same
 * order.
 */
package com.brivario.teams.favorites;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.imkit.model.FavoritesInfo;
import io.rong.imlib.model.Message;

public class UIFavoritesInfo implements Parcelable {

    /**
     * 对应的消息
     */
    private Message message;

    /**
     * 收藏数据
     */
    private FavoritesInfo favoritesInfo;

    /**
     * 设置记录是否选中
     */
    private boolean isChecked;

    /**
     * 是否点击播放收藏的语音消息记录
     */
    private boolean isListening;

    /**
     * 是否继续播放下一条收藏的语音消息
     */
    public boolean continuePlayAudio;

    /**
     * 关键词是否高亮显示
     */
    private boolean isKeyWordBrightDisplay;

    /**
     * 关键词
     */
    private String keyWord;

    /**
     * 语音消息的进度
     */
    private int progress;

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public void setKeyWordBrightDisplay(boolean keyWordBrightDisplay) {
        isKeyWordBrightDisplay = keyWordBrightDisplay;
    }

    public boolean isKeyWordBrightDisplay() {
        return isKeyWordBrightDisplay;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public FavoritesInfo getFavoritesInfo() {
        return favoritesInfo;
    }

    public void setFavoritesInfo(FavoritesInfo favoritesInfo) {
        this.favoritesInfo = favoritesInfo;
    }

    /**
     * Builds an item from stored favorite data only. The message stays null, and the two flags are
     * set to false, which matches their field defaults. Callers that need the message must call
     * setMessage afterwards.
     */
    public static UIFavoritesInfo obtain(FavoritesInfo favoritesInfo) {
        UIFavoritesInfo uiFavoritesInfo = new UIFavoritesInfo();
        uiFavoritesInfo.favoritesInfo = favoritesInfo;
        uiFavoritesInfo.isChecked = false;
        uiFavoritesInfo.continuePlayAudio = false;
        return uiFavoritesInfo;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isListening() {
        return isListening;
    }

    public void setListening(boolean listening) {
        isListening = listening;
    }

    public UIFavoritesInfo() {
    }

    /**
     * The Android Parcelable mechanism needs this CREATOR to rebuild items. It hands each Parcel
     * to the protected constructor and sizes arrays on request.
     */
    public static final Creator<UIFavoritesInfo> CREATOR = new Creator<UIFavoritesInfo>() {
        @Override
        public UIFavoritesInfo createFromParcel(Parcel in) {
            return new UIFavoritesInfo(in);
        }

        @Override
        public UIFavoritesInfo[] newArray(int size) {
            return new UIFavoritesInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no special content such as file descriptors is flagged for these
        // items.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the wire format: favoritesInfo, message, isChecked, isListening,
        // continuePlayAudio, progress, isKeyWordBrightDisplay, keyWord. A new field must be added
        // at the same position in the Parcel constructor, or every later value will be read into
        // the wrong field.
        dest.writeParcelable(this.favoritesInfo, 0);
        dest.writeParcelable(this.message, 0);
        // Each boolean takes one byte, 1 for true and 0 for false. The reader treats any nonzero
        // byte as true.
        dest.writeByte(this.isChecked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isListening ? (byte) 1 : (byte) 0);
        dest.writeByte(this.continuePlayAudio ? (byte) 1 : (byte) 0);
        dest.writeInt(this.progress);
        dest.writeByte(this.isKeyWordBrightDisplay ? (byte) 1 : (byte) 0);
        dest.writeString(this.keyWord);
    }

    protected UIFavoritesInfo(Parcel in) {
        // Each nested Parcelable is read with its own class's loader so the framework can find its
        // CREATOR. The read sequence mirrors writeToParcel field for field.
        this.favoritesInfo = in.readParcelable(FavoritesInfo.class.getClassLoader());
        this.message = in.readParcelable(Message.class.getClassLoader());
        this.isChecked = in.readByte() != 0;
        this.isListening = in.readByte() != 0;
        this.continuePlayAudio = in.readByte() != 0;
        this.progress = in.readInt();
        this.isKeyWordBrightDisplay = in.readByte() != 0;
        this.keyWord = in.readString();
    }
}
