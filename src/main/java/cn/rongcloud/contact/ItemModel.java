/*
 * Row models for the group list. Each subtype reports a view-type constant through getType, which
 * the adapter uses to pick a row layout and to tell divider rows apart. GroupItemModel copies the
 * id, portrait, name, member count and group type from a FavGroupInfo. DivideItemModel carries no
 * data of its own.
 */
package cn.rongcloud.contact;

import io.rong.imkit.model.FavGroupInfo;
import io.rong.imkit.model.imenum.GroupType;

abstract class ItemModel {
    String id;
    String portraitUrl;
    String name;
    String alias;
    int defaultIconId;

    abstract int getType();

    /**
     * 组分隔条
     */
    static class DivideItemModel extends ItemModel {

        static final int TYPE = 0;

        @Override
        int getType() {
            return TYPE;
        }
    }

    /**
     * 群组
     */
    static class GroupItemModel extends ItemModel {
        /**
         * Also serves as the RecyclerView view type for group rows, so it must differ from
         * DivideItemModel.TYPE.
         */
        static final int TYPE = 5;
        int memberCount;
        GroupType groupType;

        GroupItemModel(FavGroupInfo favGroupInfo) {
            this.id = favGroupInfo.getId();
            this.portraitUrl = favGroupInfo.getPortraitUrl();
            this.name = favGroupInfo.getName();
            this.memberCount = favGroupInfo.getCount();
            this.groupType = favGroupInfo.getType();
        }

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
