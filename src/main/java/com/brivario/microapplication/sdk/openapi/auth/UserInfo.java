/*
 * Holds a user profile as public fields and converts it with toJSON into an org.json object whose
 * keys match the field names one for one.
 */
package com.brivario.microapplication.sdk.openapi.auth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  用户信息
 */
public class UserInfo {
    /** 用户mdm账号 */
    public String mdmCode;
    /** 真实姓名 */
    public String name;
    /** 域账号 */
    public String domainAccount;
    /** 用户编码 */
    public String emCode;
    /** 用户邮箱 */
    public String email;
    /** 用户昵称 */
    public String nickName;
    /** 用户头像 */
    public String portrait;
    /** 部门id */
    public String departId;
    /** 部门名称 */
    public String departName;
    /** 性别 */
    public int sex;
    /** 工作地点id */
    public String workPlaceCode;
    /** 工作地点名称 */
    public String workPlaceName;

    public JSONObject toJSON() {
        JSONObject requestobj = new JSONObject();
        try {
            // In org.json, put with a null value removes the key, so string fields left null are
            // absent from the result, while sex always appears and defaults to 0.
            requestobj.put("mdmCode", mdmCode);
            requestobj.put("name", name);
            requestobj.put("domainAccount", domainAccount);
            requestobj.put("emCode", emCode);
            requestobj.put("email", email);
            requestobj.put("nickName", nickName);
            requestobj.put("portrait", portrait);
            requestobj.put("departId", departId);
            requestobj.put("departName", departName);
            requestobj.put("sex", sex);
            requestobj.put("workPlaceCode", workPlaceCode);
            requestobj.put("workPlaceName", workPlaceName);

        } catch (JSONException e) {
            // On a JSONException the caller gets an empty object rather than a partly filled one.
            return new JSONObject();
        }
        return requestobj;
    }
}
