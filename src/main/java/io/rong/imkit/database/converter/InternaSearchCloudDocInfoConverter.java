/*
 * Pairs of methods that turn the nested parts of InternaSearchCloudDocInfo (the ancestor list, the
 * highlight, the creating user and the updating user) into JSON strings and back. Each call builds
 * a fresh Gson. The toXxxStr method of a pair writes the same JSON shape that its matching toXxx
 * method reads.
 */
package io.rong.imkit.database.converter;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import io.rong.imkit.model.internal.InternaSearchCloudDocInfo;

import java.util.List;

public class InternaSearchCloudDocInfoConverter {

    public List<InternaSearchCloudDocInfo.Ancestors> toAncestorsList(String value) {
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // Ancestors objects rather than generic maps.
        return new Gson().fromJson(value, new TypeToken<List<InternaSearchCloudDocInfo.Ancestors>>() {}.getType());
    }

    public String toAncestorsListStr(List<InternaSearchCloudDocInfo.Ancestors> ancestorsList) {
        return new Gson().toJson(ancestorsList);
    }


    public InternaSearchCloudDocInfo.HighLight toHighLight(String highLightStr) {
        return new Gson().fromJson(highLightStr, InternaSearchCloudDocInfo.HighLight.class);
    }
    public String toHighLightStr(InternaSearchCloudDocInfo.HighLight highLight) {
        return new Gson().toJson(highLight);
    }

    public InternaSearchCloudDocInfo.CreateUser toCreateUser(String createUserStr) {
        return new Gson().fromJson(createUserStr, InternaSearchCloudDocInfo.CreateUser.class);
    }
    public String toCreateUserStr(InternaSearchCloudDocInfo.CreateUser createUser) {
        return new Gson().toJson(createUser);
    }

    public InternaSearchCloudDocInfo.UpdateUser toUpdateUser(String updateUserStr) {
        return new Gson().fromJson(updateUserStr, InternaSearchCloudDocInfo.UpdateUser.class);
    }

    public String toUpdateUserStr(InternaSearchCloudDocInfo.UpdateUser updateUser) {
        return new Gson().toJson(updateUser);
    }
}
