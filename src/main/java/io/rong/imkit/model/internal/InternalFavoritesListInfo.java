/*
 * Favorites list response. version is read by its field name, while the list comes from the
 * "fav_contents" key. Both fields have setters, so an instance can also be built by hand.
 */
package io.rong.imkit.model.internal;

import com.google.gson.annotations.SerializedName;

import io.rong.imkit.model.FavoritesInfo;

import java.util.List;

public class InternalFavoritesListInfo {

    private int version;

    @SerializedName(value = "fav_contents")
    private List<FavoritesInfo> favoritesList;


    public int getVersion() {
        return version;
    }

    public List<FavoritesInfo> getFavoritesList() {
        return favoritesList;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setFavoritesList(List<FavoritesInfo> favoritesList) {
        this.favoritesList = favoritesList;
    }
}
