/*
 * Describes one action on a work-notice card (name, icon, disabled flag, per-platform links, send
 * content, type, and the splice and forward flags) and converts it to and from a Parcel for
 * Android IPC and a JSONObject through toJson and fromJson. The two public constructors fill
 * different subsets: one sets type, icon and disabled, the other the splice and forward flags,
 * leaving the rest null or false. The Parcel constructor and writeToParcel share one field order
 * and branch on the SDK level, because readBoolean and writeBoolean exist only from API 29.
 */
package io.rong.imkit.model;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkNoticeMessageActionInfo implements Parcelable {
	/**
	 * 动作名
	 */
	private String name;
	/**
	 * 动作图标
	 */
	private String icon;
	/**
	 * 是否禁用
	 */
	private boolean disabled;
	/**
	 * 动作发送内容
	 */
	private String linkSendContent;
	/**
	 * 动作地址
	 */
	private String androidLink;

	/**
	 * Kept alongside androidLink; writeToParcel sends a null or empty value of either as an empty
	 * string.
	 */
	private String iosLink;
	private String pcLink;
	/**
	 * 工作通知卡片动作类型
	 */
	private String type;
	/**
	 * 多个节点是否拼接
	 */
	private boolean isSplice;
	/**
	 * 卡片节点是否可以转发。
	 */
	private boolean canForward;

	/**
	 * isSplice and canForward stay false with this constructor.
	 */
	public WorkNoticeMessageActionInfo(String name, String androidLink, String iosLink, String pcLink, String linkSendContent, String type, String icon, boolean disabled) {
		this.name = name;
		this.androidLink = androidLink;
		this.iosLink = iosLink;
		this.pcLink = pcLink;
		this.linkSendContent = linkSendContent;
		this.type = type;
		this.icon = icon;
		this.disabled = disabled;
	}

	/**
	 * type and icon stay null and disabled stays false with this constructor.
	 */
	public WorkNoticeMessageActionInfo(String name, String androidLink, String iosLink, String pcLink, String linkSendContent, boolean isSplice, boolean canForward) {
		this.name = name;
		this.androidLink = androidLink;
		this.iosLink = iosLink;
		this.pcLink = pcLink;
		this.linkSendContent = linkSendContent;
		this.isSplice = isSplice;
		this.canForward = canForward;
	}

	/**
	 * Reads seven strings and then isSplice, disabled, canForward, the order writeToParcel writes;
	 * this flag order differs from the field declarations and the constructor arguments, so it has
	 * to be kept in step by hand.
	 */
	protected WorkNoticeMessageActionInfo(Parcel in) {
		name = in.readString();
		androidLink = in.readString();
		iosLink = in.readString();
		pcLink = in.readString();
		linkSendContent = in.readString();
		type = in.readString();
		icon = in.readString();
		// 针对版本29以下的机器和29以上的机器
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			isSplice = in.readBoolean();
			disabled = in.readBoolean();
			canForward = in.readBoolean();
		} else {
			// Below API 29 the flags arrive as the ints written by writeToParcel's else branch;
			// any nonzero value reads as true.
			isSplice = in.readInt() != 0;
			disabled = in.readInt() != 0;
			canForward = in.readInt() != 0;
		}
	}

	/**
	 * Used by fromJson, which then assigns the fields directly.
	 */
	public WorkNoticeMessageActionInfo() {

	}

	public static final Creator<WorkNoticeMessageActionInfo> CREATOR = new Creator<WorkNoticeMessageActionInfo>() {
		@Override
		public WorkNoticeMessageActionInfo createFromParcel(Parcel in) {
			return new WorkNoticeMessageActionInfo(in);
		}

		@Override
		public WorkNoticeMessageActionInfo[] newArray(int size) {
			return new WorkNoticeMessageActionInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		// A null or empty link is sent as an empty string, so after a round trip a null link comes
		// back as "" while name, linkSendContent, type and icon can still come back null.
		if (!TextUtils.isEmpty(androidLink)){
			dest.writeString(androidLink);
		}else {
			dest.writeString("");
		}
		if (!TextUtils.isEmpty(iosLink)){
			dest.writeString(iosLink);
		}else {
			dest.writeString("");
		}
		if (!TextUtils.isEmpty(pcLink)){
			dest.writeString(pcLink);
		}else {
			dest.writeString("");
		}
		dest.writeString(linkSendContent);
		dest.writeString(type);
		dest.writeString(icon);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			dest.writeBoolean(isSplice);
			dest.writeBoolean(disabled);
			dest.writeBoolean(canForward);
		} else {
			dest.writeInt(isSplice ? 1 : 0);
			dest.writeInt(disabled ? 1 : 0);
			dest.writeInt(canForward ? 1 : 0);
		}
	}

	/**
	 * Stores each field under its own name; JSONObject.put removes the key when the value is null,
	 * so null strings are left out of the output instead of being written as null.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("name", name);
		jsonObject.put("icon", icon);
		jsonObject.put("disabled", disabled);
		jsonObject.put("isSplice", isSplice);
		jsonObject.put("canForward", canForward);
		jsonObject.put("linkSendContent", linkSendContent);
		jsonObject.put("androidLink", androidLink);
		jsonObject.put("iosLink", iosLink);
		jsonObject.put("pcLink", pcLink);
		jsonObject.put("type", type);
		return jsonObject;
	}

	/**
	 * Uses the opt getters, so a missing key gives an empty string or false instead of an
	 * exception; a link that toJson left out because it was null therefore comes back as "".
	 */
	public static WorkNoticeMessageActionInfo fromJson(JSONObject jsonObject) throws JSONException {
		WorkNoticeMessageActionInfo workNoticeMessageActionInfo = new WorkNoticeMessageActionInfo();
		workNoticeMessageActionInfo.name = jsonObject.optString("name");
		workNoticeMessageActionInfo.icon = jsonObject.optString("icon");
		workNoticeMessageActionInfo.disabled = jsonObject.optBoolean("disabled");
		workNoticeMessageActionInfo.canForward = jsonObject.optBoolean("canForward");
		workNoticeMessageActionInfo.isSplice = jsonObject.optBoolean("isSplice");
		workNoticeMessageActionInfo.linkSendContent = jsonObject.optString("linkSendContent");
		workNoticeMessageActionInfo.androidLink = jsonObject.optString("androidLink");
		workNoticeMessageActionInfo.iosLink = jsonObject.optString("iosLink");
		workNoticeMessageActionInfo.pcLink = jsonObject.optString("pcLink");
		workNoticeMessageActionInfo.type = jsonObject.optString("type");
		return workNoticeMessageActionInfo;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Reads the same field as getAndroidLink; setLink and setAndroidLink are likewise
	 * interchangeable.
	 */
	public String getLink() {
		return androidLink;
	}

	public void setLink(String link) {
		this.androidLink = link;
	}

	public String getLinkSendContent() {
		return linkSendContent;
	}

	public void setLinkSendContent(String linkSendContent) {
		this.linkSendContent = linkSendContent;
	}

	public void setAndroidLink(String link) {
		this.androidLink = link;
	}

	public String getAndroidLink() {
		return androidLink;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIcon() {
		return icon;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	public boolean isSplice() {
		return isSplice;
	}

	public void setSplice(boolean splice) {
		isSplice = splice;
	}

	public boolean isCanForward() {
		return canForward;
	}

	public void setCanForward(boolean canForward) {
		this.canForward = canForward;
	}

	public String getIosLink() {
		return iosLink;
	}

	public void setIosLink(String iosLink) {
		this.iosLink = iosLink;
	}

	public String getPcLink() {
		return pcLink;
	}

	public void setPcLink(String pcLink) {
		this.pcLink = pcLink;
	}

	@Override
	public String toString() {
		return "WorkNoticeMessageActionInfo{" +
				"name='" + name + '\'' +
				", icon='" + icon + '\'' +
				", disabled=" + disabled +
				", linkSendContent='" + linkSendContent + '\'' +
				", androidLink='" + androidLink + '\'' +
				", iosLink='" + iosLink + '\'' +
				", pcLink='" + pcLink + '\'' +
				", type='" + type + '\'' +
				", isSplice=" + isSplice +
				", canForward=" + canForward +
				'}';
	}
}
