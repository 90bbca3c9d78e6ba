/*
 * Holds one child-data action of a work-notice card (a type, a url and an isConvert flag) and
 * converts it to and from a Parcel and a JSONObject. The Parcel constructor and writeToParcel use
 * the same order (type, url, then the flag) and switch between boolean and int calls at API 29,
 * the level where readBoolean and writeBoolean first appear.
 */
package io.rong.imkit.model;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkNoticeMessageChildDataAction implements Parcelable {
	/**
	 * 动作类型
	 */
	private String type;
	private String url;
	/**
	 * 是否转换动作
	 */
	private boolean isConvert;
	public WorkNoticeMessageChildDataAction() {

	}
	public WorkNoticeMessageChildDataAction(String type, String url, boolean isConvert) {
		this.type = type;
		this.url = url;
		this.isConvert = isConvert;
	}

	protected WorkNoticeMessageChildDataAction(Parcel in) {
		type = in.readString();
		url = in.readString();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			isConvert = in.readBoolean();
		} else {
			// Older devices get the flag as an int; any nonzero value reads as true.
			isConvert = in.readInt() != 0;
		}
	}

	public static final Creator<WorkNoticeMessageChildDataAction> CREATOR = new Creator<WorkNoticeMessageChildDataAction>() {
		@Override
		public WorkNoticeMessageChildDataAction createFromParcel(Parcel in) {
			return new WorkNoticeMessageChildDataAction(in);
		}

		@Override
		public WorkNoticeMessageChildDataAction[] newArray(int size) {
			return new WorkNoticeMessageChildDataAction[size];
		}
	};

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isConvert() {
		return isConvert;
	}

	public void setConvert(boolean convert) {
		isConvert = convert;
	}

	/**
	 * A null type or url is left out, since JSONObject.put removes the key for a null value.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("type", type);
		jsonObject.put("url", url);
		jsonObject.put("isConvert", isConvert);
		return jsonObject;
	}

	/**
	 * Missing keys become an empty string or false; unlike WorkNoticeMessageActionInfo.fromJson it
	 * declares no checked exception, since the opt getters throw none.
	 */
	public static WorkNoticeMessageChildDataAction fromJson(JSONObject jsonObject) {
		WorkNoticeMessageChildDataAction action = new WorkNoticeMessageChildDataAction();
		action.type = jsonObject.optString("type");
		action.url = jsonObject.optString("url");
		action.isConvert = jsonObject.optBoolean("isConvert");
		return action;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(url);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			dest.writeBoolean(isConvert);
		} else {
			dest.writeInt(isConvert ? 1 : 0);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return "WorkNoticeMessageChildDataAction{" +
				"type='" + type + '\'' +
				", url='" + url + '\'' +
				", isConvert=" + isConvert +
				'}';
	}
}
