/*
 * Carries the user token and refresh token that login requires, and can be passed between Android
 * components as a Parcelable.
 */
package com.quavetia.vpnclient.sdk.usersdk;

import android.os.Parcel;
import android.os.Parcelable;

public class UserLoginRequest implements Parcelable {
    private String userToken;
    private String userRefreshToken;

    public UserLoginRequest(){
    }

    /**
     * Reads the fields in the order writeToParcel writes them, token first and then refresh token.
     * Changing one order without the other would swap the two values.
     */
    protected UserLoginRequest(Parcel in) {
        userToken = in.readString();
        userRefreshToken = in.readString();
    }

    /**
     * Required by Parcelable to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<UserLoginRequest> CREATOR = new Creator<UserLoginRequest>() {
        @Override
        public UserLoginRequest createFromParcel(Parcel in) {
            return new UserLoginRequest(in);
        }

        @Override
        public UserLoginRequest[] newArray(int size) {
            return new UserLoginRequest[size];
        }
    };

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public String getUserRefreshToken() {
        return userRefreshToken;
    }

    public void setUserRefreshToken(String userRefreshToken) {
        this.userRefreshToken = userRefreshToken;
    }



    /**
     * Zero because the parcel holds only strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(userToken);
        parcel.writeString(userRefreshToken);
    }

}
