package io.rong.imkit.model;

import com.google.gson.annotations.SerializedName;

/**
 * The basic profile of any user, robots included: GET /user/{id}, and the robot rows of the local
 * database. matchStart and matchEnd hold the match range of a name search.
 */
public class UserBasicInfo {

    private String id;
    private String name;
    @SerializedName("portrait_url")
    private String portraitUrl;
    /**
     * -1 when unknown; picks the default portrait.
     */
    private int sex;
    private int matchStart;
    private int matchEnd;
    /**
     * The UserType value of the user.
     */
    @SerializedName("user_type")
    private int userType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setMatchStart(int matchStart) {
        this.matchStart = matchStart;
    }

    public void setMatchEnd(int matchEnd) {
        this.matchEnd = matchEnd;
    }

    public UserType getUserType() {
        return UserType.valueOf(userType);
    }

    public void setUserType(UserType userType) {
        this.userType = userType.getValue();
    }

    @Override
    public String toString() {
        return "UserBasicInfo{id='" + id + "', name='" + name + "', portraitUrl='" + portraitUrl
                + "', userType=" + userType + ", sex=" + sex + '}';
    }
}
